/*
 * Adds the symbol galvotor.puppetserver.ca.migration-core to clojure.core's *loaded-libs* set
 * using commute and conj. Later require calls then treat that namespace as already loaded instead
 * of loading it again.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

public final class migration_core$fn__67525 extends AFunction {
    public static final Var COMMUTE_VAR = RT.var("clojure.core", "commute");
    public static final Var LOADED_LIBS_VAR = RT.var("clojure.core", "*loaded-libs*");
    public static final Var CONJ_VAR = RT.var("clojure.core", "conj");
    public static final Symbol NS_SYMBOL = Symbol.intern(null, "galvotor.puppetserver.ca.migration-core");

    public Object invoke() {
        return ((IFn) COMMUTE_VAR.getRawRoot()).invoke(LOADED_LIBS_VAR.get(), CONJ_VAR.getRawRoot(), NS_SYMBOL);
    }
}
