/*
 * Builds one row per ".pem" file in the signed directory: certname from the file name, serial, PEM
 * text, validity window, issuer key id and the revocation time found in the given CRLs. Files are
 * read in sorted path order, so repeated runs produce rows in the same order. A directory that
 * does not exist yields an empty vector instead of an error.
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
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class migration_core$read_signed_certs extends AFunction {
    public static final Var AKI_FROM_CERT_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "aki-from-cert");
    public static final Var CERT_TO_PEM_STR_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "cert->pem-str");
    public static final Var REVOKED_AT_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "revoked-at-for-serial");
    public static final Keyword CERTNAME = RT.keyword(null, "certname");
    public static final Keyword SERIAL = RT.keyword(null, "serial");
    public static final Keyword CERT_PEM = RT.keyword(null, "cert-pem");
    public static final Keyword NOT_BEFORE = RT.keyword(null, "not-before");
    public static final Keyword NOT_AFTER = RT.keyword(null, "not-after");
    public static final Keyword AUTHORITY_KEY_ID = RT.keyword(null, "authority-key-id");
    public static final Keyword REVOKED_AT = RT.keyword(null, "revoked-at");

    public Object invoke(Object signeddir, Object crls) {
        List<Object> rows = new ArrayList<>();
        Path dir = Path.of((String) signeddir);
        if (!Files.isDirectory(dir)) {
            return PersistentVector.EMPTY;
        }
        try (Stream<Path> files = Files.list(dir)) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".pem")).sorted()::iterator) {
                X509Certificate cert;
                try (InputStream in = Files.newInputStream(file)) {
                    // Only the first certificate in each file is parsed, and the file is closed
                    // before its row is built.
                    cert = (X509Certificate) factory.generateCertificate(in);
                }
                String name = file.getFileName().toString();
                // Dropping four characters removes ".pem", so "db01.pem" becomes certname "db01".
                rows.add(RT.map(CERTNAME, name.substring(0, name.length() - 4),
                        SERIAL, cert.getSerialNumber(),
                        CERT_PEM, ((IFn) CERT_TO_PEM_STR_VAR.getRawRoot()).invoke(cert),
                        NOT_BEFORE, new Timestamp(cert.getNotBefore().getTime()),
                        NOT_AFTER, new Timestamp(cert.getNotAfter().getTime()),
                        AUTHORITY_KEY_ID, ((IFn) AKI_FROM_CERT_VAR.getRawRoot()).invoke(cert, null),
                        REVOKED_AT, ((IFn) REVOKED_AT_VAR.getRawRoot()).invoke(crls, cert.getSerialNumber())));
            }
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
        return PersistentVector.create(rows);
    }
}
