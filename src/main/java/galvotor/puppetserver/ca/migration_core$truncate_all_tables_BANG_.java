/*
 * Empties every table named in ca-tables-to-truncate, resetting their identity sequences, and then
 * inserts the ca_serial seed row if that table is empty, both inside one transaction so a failure
 * applies neither. Returns nil.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;
import java.util.List;

public final class migration_core$truncate_all_tables_BANG_ extends AFunction {
    public static final Var DB_TRANSACTION_VAR = RT.var("clojure.java.jdbc", "db-transaction*");
    public static final Var EXECUTE_VAR = RT.var("clojure.java.jdbc", "execute!");
    public static final Var CA_TABLES_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "ca-tables-to-truncate");

    public Object invoke(Object db) {
        // The var must hold a list of table name strings, joined into one statement, so tables "a"
        // and "b" give "TRUNCATE a, b RESTART IDENTITY".
        String tables = String.join(", ", (List<String>) CA_TABLES_VAR.getRawRoot());
        ((IFn) DB_TRANSACTION_VAR.getRawRoot()).invoke(db, new AFunction() {
            public Object invoke(Object tx) {
                ((IFn) EXECUTE_VAR.getRawRoot()).invoke(tx, RT.vector("TRUNCATE " + tables + " RESTART IDENTITY"));
                // The same seed as schema.sql.
                return ((IFn) EXECUTE_VAR.getRawRoot()).invoke(tx, RT.vector(
                        "INSERT INTO ca_serial (next_serial) SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM ca_serial)"));
            }
        });
        return null;
    }
}
