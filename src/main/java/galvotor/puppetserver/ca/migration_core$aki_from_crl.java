/*
 * Returns a CRL's authority key identifier as a hex string via bytes->hex. It returns nil when the
 * CRL lacks the extension or the extension carries no key identifier.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import java.security.cert.X509CRL;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public final class migration_core$aki_from_crl extends AFunction {
    public static final Var BYTES_TO_HEX_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "bytes->hex");

    public Object invoke(Object crl) {
        byte[] ext = ((X509CRL) crl).getExtensionValue("2.5.29.35");
        if (ext == null) {
            return null;
        }
        try {
            // The raw extension value is a DER octet string wrapping the AuthorityKeyIdentifier,
            // so it is unwrapped first. Any parse error is rethrown unchecked.
            byte[] id = AuthorityKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getKeyIdentifier();
            return id == null ? null : ((IFn) BYTES_TO_HEX_VAR.getRawRoot()).invoke(id);
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
    }
}
