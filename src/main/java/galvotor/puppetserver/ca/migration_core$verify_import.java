/*
 * Compares the imported database with the filesystem state it came from and reports whether the
 * signed certificate count, the next serial and the CRL count agree, returning a report rather
 * than throwing on a mismatch. It also tests each stored encrypted private key by decrypting it
 * with the passphrase, signing a fixed probe and checking the signature with the stored public
 * key. Each check entry holds :db, :fs and :match?, and the key results form a vector ordered by
 * subject key id.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import java.io.StringReader;
import java.math.BigDecimal;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public final class migration_core$verify_import extends AFunction {
    public static final Var QUERY_VAR = RT.var("clojure.java.jdbc", "query");
    public static final Keyword SERIAL = RT.keyword(null, "serial");
    public static final Keyword SIGNED_CERTS = RT.keyword(null, "signed-certs");
    public static final Keyword CRLS = RT.keyword(null, "crls");
    public static final Keyword DB = RT.keyword(null, "db");
    public static final Keyword FS = RT.keyword(null, "fs");
    public static final Keyword MATCH = RT.keyword(null, "match?");
    public static final Keyword CERT_COUNT = RT.keyword(null, "cert-count");
    public static final Keyword CRL_COUNT = RT.keyword(null, "crl-count");
    public static final Keyword KEY_ROUND_TRIPS = RT.keyword(null, "key-round-trips");
    public static final Keyword SUBJECT_KEY_ID = RT.keyword(null, "subject-key-id");
    public static final Keyword OK = RT.keyword(null, "ok?");
    public static final Keyword COUNT = RT.keyword(null, "count");
    public static final Keyword NEXT_SERIAL = RT.keyword(null, "next_serial");
    public static final Keyword SUBJECT_KEY_ID_COLUMN = RT.keyword(null, "subject_key_id");
    public static final Keyword PUBLIC_KEY_PEM_COLUMN = RT.keyword(null, "public_key_pem");
    public static final Keyword PRIVATE_KEY_PKCS8_PEM_COLUMN = RT.keyword(null, "private_key_pkcs8_pem");

    public Object invoke(Object db, Object fsState, Object passphrase) {
        IFn query = (IFn) QUERY_VAR.getRawRoot();
        // Takes next_serial from the first row only; an empty ca_serial table gives nil here,
        // which then fails to match.
        Object dbSerial = RT.get(RT.first(query.invoke(db, RT.vector("SELECT next_serial FROM ca_serial"))), NEXT_SERIAL);
        List<Object> roundTrips = new ArrayList<>();
        // Only entities with a stored private key are tested.
        for (Object row : RT.seqToArray(RT.seq(query.invoke(db, RT.vector("SELECT subject_key_id, public_key_pem,"
                + " private_key_pkcs8_pem FROM ca_entities WHERE private_key_pkcs8_pem IS NOT NULL ORDER BY subject_key_id"))))) {
            boolean ok;
            try (PEMParser key = new PEMParser(new StringReader((String) RT.get(row, PRIVATE_KEY_PKCS8_PEM_COLUMN)));
                 PEMParser pub = new PEMParser(new StringReader((String) RT.get(row, PUBLIC_KEY_PEM_COLUMN)))) {
                JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
                // The private key PEM must hold a PKCS#8 encrypted key; any other object fails the
                // cast, and the catch below records that key as not ok.
                PrivateKey privateKey = converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) key.readObject())
                        .decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(((String) passphrase).toCharArray())));
                // RSA keys sign with SHA256withRSA and every other algorithm is tried as ECDSA.
                Signature signature = Signature.getInstance(privateKey.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA");
                signature.initSign(privateKey);
                byte[] probe = "key round trip".getBytes();
                signature.update(probe);
                byte[] signed = signature.sign();
                signature.initVerify(converter.getPublicKey((SubjectPublicKeyInfo) pub.readObject()));
                signature.update(probe);
                ok = signature.verify(signed);
            } catch (Exception e) {
                // Any failure, such as a wrong passphrase or an unreadable public key, marks this
                // key false instead of aborting the whole check.
                ok = false;
            }
            roundTrips.add(RT.map(SUBJECT_KEY_ID, RT.get(row, SUBJECT_KEY_ID_COLUMN), OK, ok));
        }
        return RT.map(CERT_COUNT, check(count(db, "ca_signed_certificates"), (long) RT.count(RT.get(fsState, SIGNED_CERTS))),
                SERIAL, check(dbSerial == null ? null : ((BigDecimal) dbSerial).toBigInteger(), RT.get(fsState, SERIAL)),
                CRL_COUNT, check(count(db, "ca_crls"), (long) RT.count(RT.get(fsState, CRLS))),
                KEY_ROUND_TRIPS, PersistentVector.create(roundTrips));
    }

    private static Object count(Object db, String table) {
        // Reads the count column of the single row that count(*) returns.
        return RT.get(RT.first(((IFn) QUERY_VAR.getRawRoot()).invoke(db, RT.vector("SELECT count(*) FROM " + table))), COUNT);
    }

    private static Object check(Object dbValue, Object fsValue) {
        // Util.equiv compares numbers by value across integer types, so a Long count of 3 matches
        // a long of 3.
        return RT.map(DB, dbValue, FS, fsValue, MATCH, Util.equiv(dbValue, fsValue));
    }
}
