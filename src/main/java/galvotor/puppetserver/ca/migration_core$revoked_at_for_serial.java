/*
 * Returns the revocation date of a serial as a Timestamp, taken from the first CRL in the sequence
 * that lists it, or nil when none does or the sequence is empty.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.sql.Timestamp;

public final class migration_core$revoked_at_for_serial extends AFunction {
    public Object invoke(Object crls, Object serial) {
        for (Object crl : (Iterable<?>) crls) {
            X509CRLEntry entry = ((X509CRL) crl).getRevokedCertificate((BigInteger) serial);
            if (entry != null) {
                return new Timestamp(entry.getRevocationDate().getTime());
            }
        }
        return null;
    }
}
