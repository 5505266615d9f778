/*
 * Prepares the migration-core namespace by referring clojure.core and requiring clojure.java.jdbc
 * and the two clojure.tools.logging namespaces its functions reach through vars.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

public final class migration_core$loading__6814__auto____65187 extends AFunction {
    public static final Var REFER_VAR = RT.var("clojure.core", "refer");
    public static final Var REQUIRE_VAR = RT.var("clojure.core", "require");
    public static final Symbol CLOJURE_CORE_SYMBOL = Symbol.intern(null, "clojure.core");
    public static final Symbol JDBC_SYMBOL = Symbol.intern(null, "clojure.java.jdbc");
    public static final Symbol LOGGING_SYMBOL = Symbol.intern(null, "clojure.tools.logging");
    public static final Symbol LOGGING_IMPL_SYMBOL = Symbol.intern(null, "clojure.tools.logging.impl");

    public Object invoke() {
        // Compiler.LOADER is bound to this class's loader so the required namespaces resolve
        // through it. The finally pops the binding even when require throws, keeping the thread's
        // bindings balanced.
        Var.pushThreadBindings(RT.mapUniqueKeys(Compiler.LOADER, getClass().getClassLoader()));
        try {
            ((IFn) REFER_VAR.getRawRoot()).invoke(CLOJURE_CORE_SYMBOL);
            return ((IFn) REQUIRE_VAR.getRawRoot()).invoke(JDBC_SYMBOL, LOGGING_SYMBOL, LOGGING_IMPL_SYMBOL);
        } finally {
            Var.popThreadBindings();
        }
    }
}
