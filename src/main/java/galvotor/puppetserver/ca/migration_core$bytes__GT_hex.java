/*
 * Renders a seqable of bytes as lowercase hex, two digits per byte. Negative bytes print unsigned,
 * so [10 -1] gives "0aff", and an empty or nil input gives "".
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.ISeq;
import clojure.lang.RT;

public final class migration_core$bytes__GT_hex extends AFunction {
    public Object invoke(Object bs) {
        StringBuilder hex = new StringBuilder();
        for (ISeq s = RT.seq(bs); s != null; s = s.next()) {
            hex.append(String.format("%02x", ((Number) s.first()).byteValue()));
        }
        return hex.toString();
    }
}
