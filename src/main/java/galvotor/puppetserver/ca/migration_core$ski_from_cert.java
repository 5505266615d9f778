/*
 * Returns a certificate's subject key identifier as hex text through bytes->hex, or nil when the
 * certificate has no such extension.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public final class migration_core$ski_from_cert extends AFunction {
    public static final Var BYTES_TO_HEX_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "bytes->hex");

    public Object invoke(Object cert) {
        byte[] ext = ((X509Certificate) cert).getExtensionValue("2.5.29.14");
        if (ext == null) {
            return null;
        }
        try {
            // The extension value arrives wrapped in a DER OCTET STRING, so it is unwrapped before
            // the key identifier bytes are taken; a malformed value is rethrown unchanged.
            byte[] id = SubjectKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getKeyIdentifier();
            return ((IFn) BYTES_TO_HEX_VAR.getRawRoot()).invoke(id);
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
    }
}
