/*
 * Serialises an X509CRL to a PEM string with JcaPEMWriter and rethrows any encoding or I/O error
 * unchecked.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.Util;
import java.io.StringWriter;
import java.security.cert.X509CRL;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public final class migration_core$crl__GT_pem_str extends AFunction {
    public Object invoke(Object crl) {
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject((X509CRL) crl);
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
        // Closing the writer at the end of the try flushes its buffer, so the full PEM text is
        // present here.
        return pem.toString();
    }
}
