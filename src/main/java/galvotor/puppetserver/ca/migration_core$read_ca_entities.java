/*
 * Builds the CA entity maps from the CA certificate bundle and key on disk. The optional private
 * key is read first and re-encrypted as AES-256-CBC PKCS#8 under the passphrase. Each certificate
 * in the bundle then becomes a map holding its subject and issuer key ids, PEM forms and alias.
 * Only entries sharing the first certificate's subject key id are marked signer and carry the key.
 * The list passes through sort-entities-for-insertion before it is returned.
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
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;

public final class migration_core$read_ca_entities extends AFunction {
    public static final Var SKI_FROM_CERT_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "ski-from-cert");
    public static final Var AKI_FROM_CERT_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "aki-from-cert");
    public static final Var CERT_TO_PEM_STR_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "cert->pem-str");
    public static final Var SORT_ENTITIES_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "sort-entities-for-insertion");
    public static final Keyword SUBJECT_KEY_ID = RT.keyword(null, "subject-key-id");
    public static final Keyword ISSUER_KEY_ID = RT.keyword(null, "issuer-key-id");
    public static final Keyword ALIAS = RT.keyword(null, "alias");
    public static final Keyword CERT_PEM = RT.keyword(null, "cert-pem");
    public static final Keyword PUBLIC_KEY_PEM = RT.keyword(null, "public-key-pem");
    public static final Keyword PRIVATE_KEY_PKCS8_PEM = RT.keyword(null, "private-key-pkcs8-pem");

    public Object invoke(Object cacertPath, Object cakeyPath, Object passphrase) {
        // The certificate stream stays open for the whole method and is closed by this try even
        // when key handling fails.
        try (InputStream in = Files.newInputStream(Path.of((String) cacertPath))) {
            String keyPem = null;
            // With no key path, or a key file that does not exist, keyPem stays nil and no entity
            // gets a private key.
            if (cakeyPath != null && Files.exists(Path.of((String) cakeyPath))) {
                Object key;
                try (Reader reader = Files.newBufferedReader(Path.of((String) cakeyPath));
                     PEMParser parser = new PEMParser(reader)) {
                    key = parser.readObject();
                }
                // A traditional OpenSSL key parses as PEMKeyPair and an unencrypted PKCS#8 key as
                // PrivateKeyInfo. Any other PEM object fails this cast.
                PrivateKeyInfo info = key instanceof PEMKeyPair ? ((PEMKeyPair) key).getPrivateKeyInfo() : (PrivateKeyInfo) key;
                // The passphrase must be a non-nil string whenever a key is present.
                // export_to_filesystem_BANG_ later decrypts the stored key with the same
                // passphrase.
                keyPem = pem(new PKCS8Generator(info, new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
                        .setPassword(((String) passphrase).toCharArray()).build()));
            }
            List<Object> entities = new ArrayList<>();
            Object signerSki = null;
            // generateCertificates returns every certificate in the bundle in file order, so the
            // first one is taken as the signer.
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                Object ski = ((IFn) SKI_FROM_CERT_VAR.getRawRoot()).invoke(cert);
                if (entities.isEmpty()) {
                    signerSki = ski;
                }
                // The value comparison also marks any later certificate with the same subject key
                // id as signer, such as a second copy of the signer certificate.
                boolean signer = Util.equiv(ski, signerSki);
                // Passing ski to aki-from-cert gives a self-signed root a nil issuer key id, which
                // ends the issuer walk on export.
                entities.add(RT.map(SUBJECT_KEY_ID, ski,
                        ISSUER_KEY_ID, ((IFn) AKI_FROM_CERT_VAR.getRawRoot()).invoke(cert, ski),
                        ALIAS, signer ? "signer" : null,
                        CERT_PEM, ((IFn) CERT_TO_PEM_STR_VAR.getRawRoot()).invoke(cert),
                        PUBLIC_KEY_PEM, pem(cert.getPublicKey()),
                        PRIVATE_KEY_PKCS8_PEM, signer ? keyPem : null));
            }
            return ((IFn) SORT_ENTITIES_VAR.getRawRoot()).invoke(PersistentVector.create(entities));
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
    }

    /**
     * Shared PEM encoder for the public key and the encrypted private key. Closing the writer
     * flushes it before the text is read.
     */
    private static String pem(Object object) throws Exception {
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(object);
        }
        return pem.toString();
    }
}
