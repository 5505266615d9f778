/*
 * Writes a filesystem-state map into the CA tables in one transaction. CA entities go in first.
 * CRLs are then upserted per subject key id and scope, and the serial counter is set when one is
 * present. Signed certificates, CSRs, infra nodes and autosign rules follow, each list passing
 * through the insert helper, which turns maps into column-ordered rows for a single insert-multi!
 * call. A missing or empty list simply inserts nothing, which lets the delta sync pass a partial
 * map.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Var;
import java.util.ArrayList;
import java.util.List;

public final class migration_core$do_bulk_insert_BANG_ extends AFunction {
    public static final Var DB_TRANSACTION_VAR = RT.var("clojure.java.jdbc", "db-transaction*");
    public static final Var EXECUTE_VAR = RT.var("clojure.java.jdbc", "execute!");
    public static final Var INSERT_MULTI_VAR = RT.var("clojure.java.jdbc", "insert-multi!");
    public static final Keyword ENTITIES = RT.keyword(null, "entities");
    public static final Keyword CRLS = RT.keyword(null, "crls");
    public static final Keyword SERIAL = RT.keyword(null, "serial");
    public static final Keyword SIGNED_CERTS = RT.keyword(null, "signed-certs");
    public static final Keyword CSRS = RT.keyword(null, "csrs");
    public static final Keyword INFRA_NODES = RT.keyword(null, "infra-nodes");
    public static final Keyword AUTOSIGN_RULES = RT.keyword(null, "autosign-rules");
    public static final Keyword SUBJECT_KEY_ID = RT.keyword(null, "subject-key-id");
    public static final Keyword ISSUER_KEY_ID = RT.keyword(null, "issuer-key-id");
    public static final Keyword ALIAS = RT.keyword(null, "alias");
    public static final Keyword CERT_PEM = RT.keyword(null, "cert-pem");
    public static final Keyword PUBLIC_KEY_PEM = RT.keyword(null, "public-key-pem");
    public static final Keyword PRIVATE_KEY_PKCS8_PEM = RT.keyword(null, "private-key-pkcs8-pem");
    public static final Keyword SCOPE = RT.keyword(null, "scope");
    public static final Keyword CRL_PEM = RT.keyword(null, "crl-pem");
    public static final Keyword CRL_NUMBER = RT.keyword(null, "crl-number");
    public static final Keyword CERTNAME = RT.keyword(null, "certname");
    public static final Keyword NOT_BEFORE = RT.keyword(null, "not-before");
    public static final Keyword NOT_AFTER = RT.keyword(null, "not-after");
    public static final Keyword AUTHORITY_KEY_ID = RT.keyword(null, "authority-key-id");
    public static final Keyword REVOKED_AT = RT.keyword(null, "revoked-at");
    public static final Keyword PEM = RT.keyword(null, "pem");
    public static final Keyword RULE = RT.keyword(null, "rule");
    public static final Keyword SORT_ORDER = RT.keyword(null, "sort-order");

    /**
     * Returns nil, so callers see only side effects or an exception. An exception rolls back every
     * table written inside the transaction.
     */
    public Object invoke(Object db, Object fsState) {
        ((IFn) DB_TRANSACTION_VAR.getRawRoot()).invoke(db, new AFunction() {
            public Object invoke(Object tx) {
                // Entities are inserted in the order the sequence gives them. The column names are
                // listed in the same order as the keys that feed them.
                insert(tx, "ca_entities", RT.get(fsState, ENTITIES), "subject_key_id issuer_key_id alias cert_pem public_key_pem private_key_pkcs8_pem",
                        SUBJECT_KEY_ID, ISSUER_KEY_ID, ALIAS, CERT_PEM, PUBLIC_KEY_PEM, PRIVATE_KEY_PKCS8_PEM);
                // CRLs use one upsert per row instead of insert-multi!, so a CRL already stored
                // for the same subject key id and scope is overwritten with the new PEM and number
                // rather than raising a conflict.
                for (Object crl : RT.seqToArray(RT.seq(RT.get(fsState, CRLS)))) {
                    ((IFn) EXECUTE_VAR.getRawRoot()).invoke(tx, RT.vector("INSERT INTO ca_crls (subject_key_id, scope, crl_pem, crl_number)"
                            + " VALUES (?, ?, ?, ?) ON CONFLICT (subject_key_id, scope)"
                            + " DO UPDATE SET crl_pem = EXCLUDED.crl_pem, crl_number = EXCLUDED.crl_number",
                            RT.get(crl, SUBJECT_KEY_ID), RT.get(crl, SCOPE), RT.get(crl, CRL_PEM), RT.get(crl, CRL_NUMBER)));
                }
                // A nil :serial leaves ca_serial untouched. Otherwise every row of that table is
                // set to the given value with no comparison, unlike the GREATEST used by the delta
                // sync.
                if (RT.get(fsState, SERIAL) != null) {
                    ((IFn) EXECUTE_VAR.getRawRoot()).invoke(tx, RT.vector("UPDATE ca_serial SET next_serial = ?", RT.get(fsState, SERIAL)));
                }
                // The maps use hyphenated keys while the columns use underscores; the key list
                // maps them position by position, for example :not-before to not_before.
                insert(tx, "ca_signed_certificates", RT.get(fsState, SIGNED_CERTS), "certname serial cert_pem not_before not_after authority_key_id revoked_at",
                        CERTNAME, SERIAL, CERT_PEM, NOT_BEFORE, NOT_AFTER, AUTHORITY_KEY_ID, REVOKED_AT);
                // The CSR's :pem key feeds the csr_pem column.
                insert(tx, "ca_certificate_requests", RT.get(fsState, CSRS), "certname csr_pem", CERTNAME, PEM);
                // No keys are passed, so each element of :infra-nodes is itself the certname
                // value.
                insert(tx, "ca_infra_nodes", RT.get(fsState, INFRA_NODES), "certname");
                insert(tx, "ca_autosign_rules", RT.get(fsState, AUTOSIGN_RULES), "rule sort_order", RULE, SORT_ORDER);
                return null;
            }
        });
        return null;
    }

    // Without keys, each row is the one column's value itself.
    private static void insert(Object tx, String table, Object rows, String columns, Keyword... keys) {
        List<Object> values = new ArrayList<>();
        for (Object row : RT.seqToArray(RT.seq(rows))) {
            Object[] value = {row};
            if (keys.length > 0) {
                value = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    value[i] = RT.get(row, keys[i]);
                }
            }
            values.add(PersistentVector.create(value));
        }
        // An empty or nil list sends no statement at all rather than an empty insert-multi!.
        if (!values.isEmpty()) {
            ((IFn) INSERT_MULTI_VAR.getRawRoot()).invoke(tx, table, PersistentVector.create((Object[]) columns.split(" ")), PersistentVector.create(values));
        }
    }
}
