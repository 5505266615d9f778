/*
 * Writes the CA held in the database back out as files. It loads all entities, picks the one
 * aliased signer, and follows issuer links from it to build the certificate chain and the
 * concatenated full and infra CRL bundles. It then writes the chain, public key, decrypted private
 * key, CRLs, one file per signed certificate and per CSR, the serial, infra nodes and autosign
 * rules. Only after every file is written does it record a completed export row in
 * ca_migration_metadata, returning its id with the certificate and CSR counts.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.ExceptionInfo;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public final class migration_core$export_to_filesystem_BANG_ extends AFunction {
    public static final Var QUERY_VAR = RT.var("clojure.java.jdbc", "query");
    public static final Keyword KIND = RT.keyword(null, "kind");
    public static final Keyword NO_SIGNER_ENTITY = RT.keyword("galvotor.puppetserver.ca.migration-core", "no-signer-entity");
    public static final Keyword ID = RT.keyword(null, "id");
    public static final Keyword MIGRATION_ID = RT.keyword(null, "migration-id");
    public static final Keyword CERT_COUNT = RT.keyword(null, "cert-count");
    public static final Keyword CSR_COUNT = RT.keyword(null, "csr-count");
    public static final Keyword SUBJECT_KEY_ID_COLUMN = RT.keyword(null, "subject_key_id");
    public static final Keyword ISSUER_KEY_ID_COLUMN = RT.keyword(null, "issuer_key_id");
    public static final Keyword ALIAS = RT.keyword(null, "alias");
    public static final Keyword CERT_PEM_COLUMN = RT.keyword(null, "cert_pem");
    public static final Keyword PUBLIC_KEY_PEM_COLUMN = RT.keyword(null, "public_key_pem");
    public static final Keyword PRIVATE_KEY_PKCS8_PEM_COLUMN = RT.keyword(null, "private_key_pkcs8_pem");
    public static final Keyword SCOPE = RT.keyword(null, "scope");
    public static final Keyword CRL_PEM_COLUMN = RT.keyword(null, "crl_pem");
    public static final Keyword CERTNAME = RT.keyword(null, "certname");
    public static final Keyword CSR_PEM_COLUMN = RT.keyword(null, "csr_pem");
    public static final Keyword NEXT_SERIAL = RT.keyword(null, "next_serial");
    public static final Keyword RULE = RT.keyword(null, "rule");

    public Object invoke(Object db, Object cacertPath, Object cakeyPath, Object capubPath, Object cacrlPath, Object infraCrlPath,
                         Object signeddir, Object csrdir, Object serialPath, Object autosignPath, Object infraNodesPath, Object passphrase) {
        IFn query = (IFn) QUERY_VAR.getRawRoot();
        // Captured before any work, so the metadata row's started_at covers the whole export.
        Timestamp started = new Timestamp(System.currentTimeMillis());
        try {
            Map<Object, Object> entities = new HashMap<>();
            Object signer = null;
            // Entities are indexed by subject key id for the issuer walk below. If several rows
            // carry the alias signer, the last one returned wins.
            for (Object row : RT.seqToArray(RT.seq(query.invoke(db, RT.vector("SELECT * FROM ca_entities"))))) {
                entities.put(RT.get(row, SUBJECT_KEY_ID_COLUMN), row);
                signer = "signer".equals(RT.get(row, ALIAS)) ? row : signer;
            }
            // Without a signer nothing is written. The ExceptionInfo tags its data with :kind
            // ::no-signer-entity so this case can be told apart.
            if (signer == null) {
                throw new ExceptionInfo("The database holds no signer entity (alias 'signer'); there is no CA to export",
                        RT.map(KIND, NO_SIGNER_ENTITY));
            }
            Map<String, Object> crls = new HashMap<>();
            for (Object row : RT.seqToArray(RT.seq(query.invoke(db, RT.vector("SELECT subject_key_id, scope, crl_pem FROM ca_crls"))))) {
                // CRLs are keyed by subject key id and scope joined with a space, for example
                // "ab12 full", matching the lookups built during the chain walk.
                crls.put(RT.get(row, SUBJECT_KEY_ID_COLUMN) + " " + RT.get(row, SCOPE), RT.get(row, CRL_PEM_COLUMN));
            }
            StringBuilder chain = new StringBuilder();
            StringBuilder fullCrls = new StringBuilder();
            StringBuilder infraCrls = new StringBuilder();
            // The leading spaces make these ready-made key suffixes.
            String scope = " full";
            String infraScope = " infra";
            // Starts at the signer and follows issuer_key_id until an entity has no issuer or its
            // issuer is not stored. For a signer issued by intermediate I, itself issued by root
            // R, the chain reads signer, I, R.
            for (Object entity = signer; entity != null; entity = entities.get(RT.get(entity, ISSUER_KEY_ID_COLUMN))) {
                Object ski = RT.get(entity, SUBJECT_KEY_ID_COLUMN);
                chain.append(RT.get(entity, CERT_PEM_COLUMN));
                fullCrls.append(crls.getOrDefault(ski + scope, ""));
                infraCrls.append(crls.getOrDefault(ski + infraScope, ""));
                // After the first entity both scopes switch to common, so only the signer
                // contributes its full and infra CRLs, and every later entity adds its common CRL
                // to both bundles.
                scope = infraScope = " common";
            }
            write(cacertPath, chain);
            // The public key file holds only the signer's key, not the chain.
            write(capubPath, (String) RT.get(signer, PUBLIC_KEY_PEM_COLUMN));
            Object encryptedKey = RT.get(signer, PRIVATE_KEY_PKCS8_PEM_COLUMN);
            // A signer without a stored key gets no key file. Otherwise the stored encrypted
            // PKCS#8 PEM is decrypted with the passphrase, the same one read_ca_entities encrypted
            // it with, and rewritten with a null encryptor. cakeyPath therefore receives an
            // unencrypted PKCS#8 key.
            if (encryptedKey != null) {
                StringWriter key = new StringWriter();
                try (PEMParser parser = new PEMParser(new StringReader((String) encryptedKey)); JcaPEMWriter writer = new JcaPEMWriter(key)) {
                    writer.writeObject(new PKCS8Generator(((PKCS8EncryptedPrivateKeyInfo) parser.readObject()).decryptPrivateKeyInfo(
                            new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(((String) passphrase).toCharArray())), null));
                }
                write(cakeyPath, key.toString());
            }
            write(cacrlPath, fullCrls);
            // The infra CRL file is written only when a path is given and the signer itself has an
            // infra-scope CRL. Otherwise the common CRLs collected for that bundle are not
            // written.
            if (infraCrlPath != null && crls.containsKey(RT.get(signer, SUBJECT_KEY_ID_COLUMN) + " infra")) {
                write(infraCrlPath, infraCrls);
            }
            long certCount = 0;
            // DISTINCT ON with serial DESC keeps only the highest-serial certificate per certname,
            // so each name yields exactly one certname.pem file.
            for (Object row : RT.seqToArray(RT.seq(query.invoke(db, RT.vector("SELECT DISTINCT ON (certname) certname, cert_pem"
                    + " FROM ca_signed_certificates ORDER BY certname, serial DESC"))))) {
                write(Path.of((String) signeddir, RT.get(row, CERTNAME) + ".pem").toString(), (String) RT.get(row, CERT_PEM_COLUMN));
                certCount++;
            }
            long csrCount = 0;
            for (Object row : RT.seqToArray(RT.seq(query.invoke(db, RT.vector("SELECT certname, csr_pem FROM ca_certificate_requests"))))) {
                write(Path.of((String) csrdir, RT.get(row, CERTNAME) + ".pem").toString(), (String) RT.get(row, CSR_PEM_COLUMN));
                csrCount++;
            }
            // Reads the first row of ca_serial and writes it as upper-case hex padded to at least
            // four digits plus a newline. For example, 26 becomes "001A" and 0x12345 stays
            // "12345".
            Object serial = RT.get(RT.first(query.invoke(db, RT.vector("SELECT next_serial FROM ca_serial"))), NEXT_SERIAL);
            write(serialPath, String.format("%04X\n", ((BigDecimal) serial).toBigInteger()));
            // Infra nodes come out sorted by certname and autosign rules in their stored
            // sort_order, one per line.
            write(infraNodesPath, lines(db, "SELECT certname FROM ca_infra_nodes ORDER BY certname", CERTNAME));
            write(autosignPath, lines(db, "SELECT rule FROM ca_autosign_rules ORDER BY sort_order", RULE));
            // The metadata row is inserted only on success. A failed export leaves no row, and any
            // files already written stay on disk.
            Object id = RT.get(RT.first(query.invoke(db, RT.vector("INSERT INTO ca_migration_metadata (migration_type, status,"
                    + " started_at, completed_at) VALUES ('export', 'completed', ?, now()) RETURNING id", started))), ID);
            return RT.map(MIGRATION_ID, id, CERT_COUNT, certCount, CSR_COUNT, csrCount);
        } catch (Exception e) {
            // Checked exceptions from file and key handling are rethrown unchecked, and no failure
            // is recorded.
            throw Util.sneakyThrow(e);
        }
    }

    /**
     * Joins one column from every row of the query, with a newline after each value. An empty
     * table gives an empty string, so the target file is still written, empty.
     */
    private static String lines(Object db, String sql, Keyword column) {
        StringBuilder lines = new StringBuilder();
        for (Object row : RT.seqToArray(RT.seq(((IFn) QUERY_VAR.getRawRoot()).invoke(db, RT.vector(sql))))) {
            lines.append(RT.get(row, column)).append('\n');
        }
        return lines.toString();
    }

    /**
     * toAbsolutePath guarantees a parent, so createDirectories can create any missing directories.
     * writeString then creates or truncates the file and writes UTF-8.
     */
    private static void write(Object path, CharSequence content) throws Exception {
        Path file = Path.of((String) path).toAbsolutePath();
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
