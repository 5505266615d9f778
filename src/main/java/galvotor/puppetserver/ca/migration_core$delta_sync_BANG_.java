/*
 * Brings the database up to date with newer filesystem CA state without a full re-import, and
 * records the run in ca_migration_metadata. It first checks that the stored signer matches the CA
 * certificate on disk, then reads the filesystem state without key or passphrase. Inside one
 * transaction it adds certificates with new serials, reconciles revocations from the CRLs, raises
 * the serial counter, adds CSRs with new certnames, and replaces infra nodes and autosign rules
 * wholesale. The resulting counts and serial form the verification map, which is stored on the
 * metadata row and returned. Any failure marks the row failed and is rethrown.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.PersistentHashMap;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class migration_core$delta_sync_BANG_ extends AFunction {
    public static final Var QUERY_VAR = RT.var("clojure.java.jdbc", "query");
    public static final Var EXECUTE_VAR = RT.var("clojure.java.jdbc", "execute!");
    public static final Var DB_TRANSACTION_VAR = RT.var("clojure.java.jdbc", "db-transaction*");
    public static final Var VERIFY_SIGNER_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "verify-signer-fingerprint!");
    public static final Var READ_FS_STATE_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "read-filesystem-state");
    public static final Var RECONCILE_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "reconcile-revocations!");
    public static final Var DO_BULK_INSERT_VAR = RT.var("galvotor.puppetserver.ca.migration-core", "do-bulk-insert!");
    public static final Keyword ID = RT.keyword(null, "id");
    public static final Keyword MIGRATION_ID = RT.keyword(null, "migration-id");
    public static final Keyword STATUS = RT.keyword(null, "status");
    public static final Keyword VERIFICATION = RT.keyword(null, "verification");
    public static final Keyword SERIAL = RT.keyword(null, "serial");
    public static final Keyword NEXT_SERIAL = RT.keyword(null, "next_serial");
    public static final Keyword REVOKED_AT_COLUMN = RT.keyword(null, "revoked_at");
    public static final Keyword CERTNAME = RT.keyword(null, "certname");
    public static final Keyword CRLS = RT.keyword(null, "crls");
    public static final Keyword CRL_PEM = RT.keyword(null, "crl-pem");
    public static final Keyword SIGNED_CERTS = RT.keyword(null, "signed-certs");
    public static final Keyword CSRS = RT.keyword(null, "csrs");
    public static final Keyword INFRA_NODES = RT.keyword(null, "infra-nodes");
    public static final Keyword AUTOSIGN_RULES = RT.keyword(null, "autosign-rules");
    public static final Keyword NEW_CERTS = RT.keyword(null, "new-certs");
    public static final Keyword NEWLY_REVOKED = RT.keyword(null, "newly-revoked");
    public static final Keyword NEW_CSRS = RT.keyword(null, "new-csrs");

    public Object invoke(Object db, Object cacertPath, Object _cakeyPath, Object cacrlPath, Object infraCrlPath, Object signeddir,
                         Object csrdir, Object serialPath, Object autosignPath, Object infraNodesPath, Object _passphrase) {
        // Both functions are fetched once because the transaction body below closes over them as
        // well.
        IFn query = (IFn) QUERY_VAR.getRawRoot();
        IFn execute = (IFn) EXECUTE_VAR.getRawRoot();
        // The metadata row is created outside the try and outside the transaction. It therefore
        // survives a rolled-back sync and can then be marked failed.
        Object id = RT.get(RT.first(query.invoke(db, RT.vector("INSERT INTO ca_migration_metadata"
                + " (migration_type, status, started_at) VALUES ('delta_sync', 'in_progress', now()) RETURNING id"))), ID);
        try {
            ((IFn) VERIFY_SIGNER_VAR.getRawRoot()).invoke(db, cacertPath);
            // The key path and passphrase are passed as nil, so the sync never handles the
            // signer's private key. The map given to do-bulk-insert! below carries no :entities.
            Object fsState = ((IFn) READ_FS_STATE_VAR.getRawRoot()).invoke(cacertPath, null, cacrlPath, infraCrlPath, signeddir,
                    csrdir, serialPath, autosignPath, infraNodesPath, null);
            // db-transaction* calls this function with the transactional connection, so every
            // query and write inside commits or rolls back together.
            Object verification = ((IFn) DB_TRANSACTION_VAR.getRawRoot()).invoke(db, new AFunction() {
                public Object invoke(Object tx) {
                    try {
                        Map<Object, Object> revocations = new HashMap<>();
                        // Maps each existing serial to its revoked_at. Serials come back as
                        // BigDecimal and are converted to BigInteger, because BigDecimal.equals
                        // never matches a BigInteger; the containsKey lookup below therefore
                        // matches BigInteger serials.
                        for (Object row : RT.seqToArray(RT.seq(query.invoke(tx, RT.vector("SELECT serial, revoked_at FROM ca_signed_certificates"))))) {
                            revocations.put(((BigDecimal) RT.get(row, SERIAL)).toBigInteger(), RT.get(row, REVOKED_AT_COLUMN));
                        }
                        List<Object> newCerts = new ArrayList<>();
                        // A certificate counts as new only when its serial is absent from the
                        // database. Certificates already stored, revoked or not, are left to the
                        // revocation step.
                        for (Object cert : RT.seqToArray(RT.seq(RT.get(fsState, SIGNED_CERTS)))) {
                            if (!revocations.containsKey(RT.get(cert, SERIAL))) {
                                newCerts.add(cert);
                            }
                        }
                        List<Object> crls = new ArrayList<>();
                        CertificateFactory factory = CertificateFactory.getInstance("X.509");
                        // Each stored CRL PEM is parsed back into an X509CRL so that
                        // reconcile-revocations! can compare revoked serials.
                        for (Object crl : RT.seqToArray(RT.seq(RT.get(fsState, CRLS)))) {
                            crls.add(factory.generateCRL(new ByteArrayInputStream(((String) RT.get(crl, CRL_PEM)).getBytes())));
                        }
                        // reconcile-revocations! receives the open transaction, the parsed CRLs
                        // and the serial-to-revoked_at map taken before any insert, so newly added
                        // certificates are not in that map. Its result is reported as
                        // :newly-revoked.
                        Object revoked = ((IFn) RECONCILE_VAR.getRawRoot()).invoke(tx, PersistentVector.create(crls), PersistentHashMap.create(revocations));
                        // GREATEST keeps the counter from moving backwards. With next_serial 0x30
                        // in the database and 0x20 on disk it stays 0x30; with 0x40 on disk it
                        // becomes 0x40. RETURNING yields the value after the update.
                        Object serial = RT.get(RT.first(query.invoke(tx, RT.vector("UPDATE ca_serial SET next_serial ="
                                + " GREATEST(next_serial, ?) RETURNING next_serial", RT.get(fsState, SERIAL)))), NEXT_SERIAL);
                        Set<Object> csrNames = new HashSet<>();
                        // CSRs are matched by certname alone, so a CSR already stored under the
                        // same name is kept even if the file on disk differs.
                        for (Object row : RT.seqToArray(RT.seq(query.invoke(tx, RT.vector("SELECT certname FROM ca_certificate_requests"))))) {
                            csrNames.add(RT.get(row, CERTNAME));
                        }
                        List<Object> newCsrs = new ArrayList<>();
                        for (Object csr : RT.seqToArray(RT.seq(RT.get(fsState, CSRS)))) {
                            if (!csrNames.contains(RT.get(csr, CERTNAME))) {
                                newCsrs.add(csr);
                            }
                        }
                        // Infra nodes and autosign rules are mirrored rather than merged: both
                        // tables are emptied and refilled from the files, so entries removed on
                        // disk disappear. do-bulk-insert! then receives only the new certificates
                        // and CSRs plus these two lists, and with no :entities, :crls or :serial
                        // it skips those steps.
                        execute.invoke(tx, RT.vector("DELETE FROM ca_infra_nodes"));
                        execute.invoke(tx, RT.vector("DELETE FROM ca_autosign_rules"));
                        ((IFn) DO_BULK_INSERT_VAR.getRawRoot()).invoke(tx, RT.map(SIGNED_CERTS, PersistentVector.create(newCerts),
                                CSRS, PersistentVector.create(newCsrs), INFRA_NODES, RT.get(fsState, INFRA_NODES),
                                AUTOSIGN_RULES, RT.get(fsState, AUTOSIGN_RULES)));
                        // The serial is converted from BigDecimal to BigInteger, as with the
                        // revocation keys, and the counts are longs. This map is the transaction's
                        // result and becomes the verification.
                        return RT.map(NEW_CERTS, (long) newCerts.size(), NEWLY_REVOKED, revoked, NEW_CSRS, (long) newCsrs.size(),
                                SERIAL, ((BigDecimal) serial).toBigInteger());
                    } catch (Exception e) {
                        throw Util.sneakyThrow(e);
                    }
                }
            });
            // This runs after the transaction has committed, on the plain connection. If it
            // throws, the catch below still marks the row failed.
            execute.invoke(db, RT.vector("UPDATE ca_migration_metadata SET status = 'completed',"
                    + " completed_at = now(), details = ? WHERE id = ?", RT.printString(verification), id));
            return RT.map(MIGRATION_ID, id, STATUS, "completed", VERIFICATION, verification);
        } catch (Throwable e) {
            // Errors from the signer check, the filesystem read or a rolled-back transaction all
            // end here. The message, or "null", goes into details before the rethrow.
            execute.invoke(db, RT.vector("UPDATE ca_migration_metadata SET status = 'failed',"
                    + " completed_at = now(), details = ? WHERE id = ?", String.valueOf(e.getMessage()), id));
            throw Util.sneakyThrow(e);
        }
    }
}
