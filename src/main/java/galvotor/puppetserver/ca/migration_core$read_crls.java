/*
 * Reads the CA CRL file and the infrastructure CRL file, either of which may be absent, and turns
 * every CRL in them into a row map of issuer key id, scope, PEM text and CRL number. The CA file
 * is read first, so its rows come before the infra rows in the returned vector. Rows pass through
 * an insertion-ordered set, so identical rows collapse into one.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.LinkedHashSet;
import java.util.Set;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public final class migration_core$read_crls extends AFunction {
    public static final Var AKI_FROM_CRL_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "aki-from-crl");
    public static final Var CRL_TO_PEM_STR_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "crl->pem-str");
    public static final Keyword SUBJECT_KEY_ID = RT.keyword(null, "subject-key-id");
    public static final Keyword SCOPE = RT.keyword(null, "scope");
    public static final Keyword CRL_PEM = RT.keyword(null, "crl-pem");
    public static final Keyword CRL_NUMBER = RT.keyword(null, "crl-number");

    public Object invoke(Object cacrlPath, Object infraCrlPath) {
        Set<Object> rows = new LinkedHashSet<>();
        try {
            for (Object[] file : new Object[][] {{cacrlPath, "full"}, {infraCrlPath, "infra"}}) {
                // A nil path, or a path with no file on disk, is skipped, so both arguments may be
                // missing and the result is then an empty vector.
                if (file[0] == null || !Files.exists(Path.of((String) file[0]))) {
                    continue;
                }
                Object scope = file[1];
                try (InputStream in = Files.newInputStream(Path.of((String) file[0]))) {
                    for (CRL crl : CertificateFactory.getInstance("X.509").generateCRLs(in)) {
                        // Raw extension bytes, or null when the CRL lacks the extension; the value
                        // stored under :crl-number is then nil rather than an error.
                        byte[] number = ((X509CRL) crl).getExtensionValue("2.5.29.20");
                        rows.add(RT.map(SUBJECT_KEY_ID, ((IFn) AKI_FROM_CRL_VAR.getRawRoot()).invoke(crl),
                                SCOPE, scope,
                                CRL_PEM, ((IFn) CRL_TO_PEM_STR_VAR.getRawRoot()).invoke(crl),
                                CRL_NUMBER, number == null ? null
                                        : ASN1Integer.getInstance(JcaX509ExtensionUtils.parseExtensionValue(number)).getValue()));
                        // Only the first CRL of each file carries that file's scope and any later
                        // ones are tagged "common", so an infra file holding two CRLs yields
                        // "infra" then "common".
                        scope = "common";
                    }
                }
            }
        } catch (Exception e) {
            // Checked parse and IO exceptions leave unchanged, without wrapping.
            throw Util.sneakyThrow(e);
        }
        return PersistentVector.create(rows);
    }
}
