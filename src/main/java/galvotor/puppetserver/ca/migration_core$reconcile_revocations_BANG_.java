/*
 * Marks database certificates revoked when some CRL lists their serial and the database still
 * holds no revocation time for them, issuing one UPDATE per such serial through the caller's
 * transaction.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class migration_core$reconcile_revocations_BANG_ extends AFunction {
    public static final Var EXECUTE_VAR = RT.var("clojure.java.jdbc", "execute!");

    // Returns how many certificates it marked revoked.
    public Object invoke(Object tx, Object allCrls, Object dbRevocationMap) {
        Map<?, ?> revocations = (Map<?, ?>) dbRevocationMap;
        Set<BigInteger> revoked = new HashSet<>();
        for (Object crl : RT.seqToArray(RT.seq(allCrls))) {
            Set<? extends X509CRLEntry> entries = ((X509CRL) crl).getRevokedCertificates();
            // getRevokedCertificates gives null for a CRL with no entries, which is treated as an
            // empty set.
            for (X509CRLEntry entry : entries == null ? Set.<X509CRLEntry>of() : entries) {
                BigInteger serial = entry.getSerialNumber();
                // The map goes from serial to its current revoked_at, and only serials present
                // with a nil value are updated; the set stops a serial listed in several CRLs from
                // being updated twice, so the date from the first CRL in allCrls order wins.
                if (revocations.containsKey(serial) && revocations.get(serial) == null && revoked.add(serial)) {
                    ((IFn) EXECUTE_VAR.getRawRoot()).invoke(tx, RT.vector("UPDATE ca_signed_certificates SET revoked_at = ?"
                            + " WHERE serial = ?", new Timestamp(entry.getRevocationDate().getTime()), serial));
                }
            }
        }
        // Serials are counted, not CRL entries: serial 5 listed in two CRLs counts once.
        return (long) revoked.size();
    }
}
