/*
 * Gathers everything an import needs from an on-disk CA into one map: CA entities, CRL rows, the
 * next serial, signed certificates with their revocation times, pending CSRs, infra node names and
 * autosign rules. CRLs are read first because the signed certificate reader needs them as parsed
 * X509CRL objects to look up revocation dates, while the CRL rows in the result keep their PEM
 * text. Any exception leaves unwrapped, and a map is returned only when every part was read.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class migration_core$read_filesystem_state extends AFunction {
    public static final Var READ_CA_ENTITIES_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "read-ca-entities");
    public static final Var READ_CRLS_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "read-crls");
    public static final Var READ_SIGNED_CERTS_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "read-signed-certs");
    public static final Var READ_AUTOSIGN_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "read-autosign-rules-deduped");
    public static final Keyword ENTITIES = RT.keyword(null, "entities");
    public static final Keyword CRLS = RT.keyword(null, "crls");
    public static final Keyword CRL_PEM = RT.keyword(null, "crl-pem");
    public static final Keyword SERIAL = RT.keyword(null, "serial");
    public static final Keyword SIGNED_CERTS = RT.keyword(null, "signed-certs");
    public static final Keyword CSRS = RT.keyword(null, "csrs");
    public static final Keyword CERTNAME = RT.keyword(null, "certname");
    public static final Keyword PEM = RT.keyword(null, "pem");
    public static final Keyword INFRA_NODES = RT.keyword(null, "infra-nodes");
    public static final Keyword AUTOSIGN_RULES = RT.keyword(null, "autosign-rules");

    public Object invoke(Object cacertPath, Object cakeyPath, Object cacrlPath, Object infraCrlPath, Object signeddir,
                         Object csrdir, Object serialPath, Object autosignPath, Object infraNodesPath, Object passphrase) {
        try {
            Object crls = ((IFn) READ_CRLS_VAR.getRawRoot()).invoke(cacrlPath, infraCrlPath);
            List<Object> x509Crls = new ArrayList<>();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // The CRL reader hands back PEM strings, so each is parsed again into an X509CRL here,
            // keeping the order of the rows.
            for (Object row : (Iterable<?>) crls) {
                byte[] pem = ((String) RT.get(row, CRL_PEM)).getBytes(StandardCharsets.US_ASCII);
                x509Crls.add(factory.generateCRL(new ByteArrayInputStream(pem)));
            }
            List<Object> csrs = new ArrayList<>();
            // A missing CSR directory gives an empty CSR vector rather than an error; files are
            // taken in sorted path order.
            if (Files.isDirectory(Path.of((String) csrdir))) {
                try (Stream<Path> files = Files.list(Path.of((String) csrdir))) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".pem")).sorted()::iterator) {
                        String name = file.getFileName().toString();
                        // Dropping the last four characters removes ".pem", so
                        // "agent1.example.pem" gives certname "agent1.example".
                        csrs.add(RT.map(CERTNAME, name.substring(0, name.length() - 4), PEM, Files.readString(file)));
                    }
                }
            }
            List<Object> infraNodes = new ArrayList<>();
            // One node name per line, trimmed; blank lines are dropped, and a nil path or missing
            // file yields an empty vector.
            if (infraNodesPath != null && Files.exists(Path.of((String) infraNodesPath))) {
                for (String line : Files.readAllLines(Path.of((String) infraNodesPath))) {
                    if (!line.isBlank()) {
                        infraNodes.add(line.trim());
                    }
                }
            }
            // Map arguments are evaluated left to right, so the entity reader runs before the
            // serial file and the signed directory are read.
            return RT.map(ENTITIES, ((IFn) READ_CA_ENTITIES_VAR.getRawRoot()).invoke(cacertPath, cakeyPath, passphrase),
                    CRLS, crls,
                    SERIAL, new BigInteger(Files.readString(Path.of((String) serialPath)).trim(), 16),
                    SIGNED_CERTS, ((IFn) READ_SIGNED_CERTS_VAR.getRawRoot()).invoke(signeddir, PersistentVector.create(x509Crls)),
                    CSRS, PersistentVector.create(csrs),
                    INFRA_NODES, PersistentVector.create(infraNodes),
                    AUTOSIGN_RULES, ((IFn) READ_AUTOSIGN_VAR.getRawRoot()).invoke(autosignPath));
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
    }
}
