/*
 * Produces a random passphrase of 64 lowercase hex characters: 32 bytes from SecureRandom rendered
 * through bytes->hex, two digits per byte.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;
import java.security.SecureRandom;

public final class migration_core$generate_passphrase extends AFunction {
    public static final Var BYTES_TO_HEX_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "bytes->hex");

    public Object invoke() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return ((IFn) BYTES_TO_HEX_VAR.getRawRoot()).invoke(bytes);
    }
}
