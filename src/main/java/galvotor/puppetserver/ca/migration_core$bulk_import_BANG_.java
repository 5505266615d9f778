/*
 * Runs a full import of CA state from the filesystem into the database and records the attempt in
 * ca_migration_metadata. A row is first inserted as in_progress. Then read-filesystem-state
 * gathers the files, do-bulk-insert! writes them and verify-import checks the database against
 * that same state. The row is finally marked completed with the printed verification, or marked
 * failed with the error message.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

public final class migration_core$bulk_import_BANG_ extends AFunction {
    public static final Var QUERY_VAR = RT.var("clojure.java.jdbc", "query");
    public static final Var EXECUTE_VAR = RT.var("clojure.java.jdbc", "execute!");
    public static final Var READ_FS_STATE_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "read-filesystem-state");
    public static final Var DO_BULK_INSERT_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "do-bulk-insert!");
    public static final Var VERIFY_IMPORT_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "verify-import");
    public static final Keyword ID = RT.keyword(null, "id");
    public static final Keyword MIGRATION_ID = RT.keyword(null, "migration-id");
    public static final Keyword STATUS = RT.keyword(null, "status");
    public static final Keyword VERIFICATION = RT.keyword(null, "verification");

    public Object invoke(Object db, Object cacertPath, Object cakeyPath, Object cacrlPath, Object infraCrlPath, Object signeddir,
                         Object csrdir, Object serialPath, Object autosignPath, Object infraNodesPath, Object passphrase) {
        // The metadata insert sits outside the try, so if it fails there is no status row to
        // update and the error propagates directly. The returned id keys both later updates.
        Object id = RT.get(RT.first(((IFn) QUERY_VAR.getRawRoot()).invoke(db, RT.vector("INSERT INTO ca_migration_metadata"
                + " (migration_type, status, started_at) VALUES ('bulk_import', 'in_progress', now()) RETURNING id"))), ID);
        try {
            Object fsState = ((IFn) READ_FS_STATE_VAR.getRawRoot()).invoke(cacertPath, cakeyPath, cacrlPath, infraCrlPath, signeddir,
                    csrdir, serialPath, autosignPath, infraNodesPath, passphrase);
            ((IFn) DO_BULK_INSERT_VAR.getRawRoot()).invoke(db, fsState);
            // Verification reads the database back using the same filesystem state and passphrase.
            // Its result becomes both the stored details and the :verification entry of the
            // returned map.
            Object verification = ((IFn) VERIFY_IMPORT_VAR.getRawRoot()).invoke(db, fsState, passphrase);
            ((IFn) EXECUTE_VAR.getRawRoot()).invoke(db, RT.vector("UPDATE ca_migration_metadata SET status = 'completed',"
                    + " completed_at = now(), details = ? WHERE id = ?", RT.printString(verification), id));
            return RT.map(MIGRATION_ID, id, STATUS, "completed", VERIFICATION, verification);
        } catch (Throwable e) {
            ((IFn) EXECUTE_VAR.getRawRoot()).invoke(db, RT.vector("UPDATE ca_migration_metadata SET status = 'failed',"
                    + " completed_at = now(), details = ? WHERE id = ?", String.valueOf(e.getMessage()), id));
            // After the failed status is stored, the original Throwable is rethrown as is;
            // String.valueOf turns a null message into "null". If that update itself throws, its
            // exception propagates instead.
            throw Util.sneakyThrow(e);
        }
    }
}
