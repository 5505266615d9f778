/*
 * Checks that the CA certificate file still agrees with the certificates held in the database. It
 * fingerprints each entity certificate in the database with SHA-256, keyed by subject key id, and
 * picks out the one aliased "signer". Without a signer row it returns at once; otherwise the first
 * certificate in the file must match the signer or an ExceptionInfo carrying both fingerprints is
 * thrown. Later certificates in the file that differ from the database entity with the same key id
 * only log a warning.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.ExceptionInfo;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class migration_core$verify_signer_fingerprint_BANG_ extends AFunction {
    public static final Var QUERY_VAR = RT.var("clojure.java.jdbc", "query");
    public static final Var SKI_FROM_CERT_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "ski-from-cert");
    public static final Var BYTES_TO_HEX_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "bytes->hex");
    public static final Var LOG_VAR = RT.var("clojure.tools.logging", "log*");
    public static final Var LOGGER_FACTORY_VAR = RT.var("clojure.tools.logging", "*logger-factory*");
    public static final Var GET_LOGGER_VAR = RT.var("clojure.tools.logging.impl", "get-logger");
    public static final Keyword WARN = RT.keyword(null, "warn");
    public static final Keyword KIND = RT.keyword(null, "kind");
    public static final Keyword SIGNER_FINGERPRINT_MISMATCH = RT.keyword("galvotor.puppetserver.ca.migration-core", "signer-fingerprint-mismatch");
    public static final Keyword FILESYSTEM_FINGERPRINT = RT.keyword(null, "filesystem-fingerprint");
    public static final Keyword DATABASE_FINGERPRINT = RT.keyword(null, "database-fingerprint");
    public static final Keyword SUBJECT_KEY_ID_COLUMN = RT.keyword(null, "subject_key_id");
    public static final Keyword ALIAS = RT.keyword(null, "alias");
    public static final Keyword CERT_PEM_COLUMN = RT.keyword(null, "cert_pem");

    public Object invoke(Object db, Object cacertPath) {
        try {
            Map<Object, Object> dbFingerprints = new HashMap<>();
            Object signerFingerprint = null;
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Object row : RT.seqToArray(RT.seq(((IFn) QUERY_VAR.getRawRoot()).invoke(db,
                    RT.vector("SELECT subject_key_id, alias, cert_pem FROM ca_entities"))))) {
                byte[] pem = ((String) RT.get(row, CERT_PEM_COLUMN)).getBytes();
                Object fingerprint = fingerprint(factory.generateCertificate(new ByteArrayInputStream(pem)));
                dbFingerprints.put(RT.get(row, SUBJECT_KEY_ID_COLUMN), fingerprint);
                if ("signer".equals(RT.get(row, ALIAS))) {
                    // If several rows carry the alias "signer", the last one read is kept.
                    signerFingerprint = fingerprint;
                }
            }
            // With no signer row nothing is compared and the CA certificate file is never opened.
            if (signerFingerprint == null) {
                return null;
            }
            List<Certificate> chain;
            try (InputStream in = Files.newInputStream(Path.of((String) cacertPath))) {
                // generateCertificates reads every certificate in the file in order, and the first
                // one is taken as the signing CA.
                chain = new ArrayList<>(factory.generateCertificates(in));
            }
            Object fsFingerprint = fingerprint(chain.get(0));
            if (!fsFingerprint.equals(signerFingerprint)) {
                throw new ExceptionInfo("The signing CA certificate in " + cacertPath + " differs from the signer in the"
                        + " database: the CA key has been replaced since the last import",
                        RT.map(KIND, SIGNER_FINGERPRINT_MISMATCH,
                                FILESYSTEM_FINGERPRINT, fsFingerprint, DATABASE_FINGERPRINT, signerFingerprint));
            }
            // Certificates whose key id, nil included, matches no database entity find no
            // fingerprint and are skipped silently.
            for (Certificate cert : chain.subList(1, chain.size())) {
                Object ski = ((IFn) SKI_FROM_CERT_VAR.getRawRoot()).invoke(cert);
                Object dbFingerprint = dbFingerprints.get(ski);
                if (dbFingerprint != null && !dbFingerprint.equals(fingerprint(cert))) {
                    // The logger is looked up for each warning, under the migration-core namespace
                    // name, through the logger factory bound at that moment.
                    Object logger = ((IFn) GET_LOGGER_VAR.getRawRoot()).invoke(LOGGER_FACTORY_VAR.deref(), "galvotor.puppetserver.ca.migration-core");
                    ((IFn) LOG_VAR.getRawRoot()).invoke(logger, WARN, null,
                            "CA certificate " + ski + " in " + cacertPath + " differs from the database entity");
                }
            }
            return null;
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
    }

    /**
     * Hex of the SHA-256 digest of the DER encoding, so two certificates match only when their
     * encodings are identical byte for byte.
     */
    private static Object fingerprint(Certificate cert) throws Exception {
        return ((IFn) BYTES_TO_HEX_VAR.getRawRoot()).invoke(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
    }
}
