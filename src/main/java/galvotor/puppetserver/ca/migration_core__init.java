/*
 * Builds and fills a Clojure namespace for certificate-authority migration when this class is
 * first initialized. The static block sets every constant field, pushes thread bindings for the
 * current namespace and class loader, runs load, and pops those bindings in a finally block.
 * initConstants and initMoreConstants intern each var through RT.var, which creates the namespace
 * if needed. They also build each var's metadata map of doc text, arglists, source position and,
 * for some, a private flag. load switches into the namespace, replaces its metadata, runs a
 * loading object and a transaction-run function, then attaches each prepared map and binds each
 * root. The fields are the shared state, so every one must be set before load reads it.
 */
package galvotor.puppetserver.ca;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.Namespace;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;

/**
 * Loader for the {@code galvotor.puppetserver.ca.migration-core} namespace.
 * Interns the namespace's vars and binds their metadata and root values.
 */
public class migration_core__init {
    /**
     * Var for clojure.core/in-ns, found by initConstants. load calls its root value through
     * getRawRoot, which ignores thread-local bindings, so a rebinding of in-ns on this thread
     * would not be used.
     */
    public static Var IN_NS_VAR;
    /**
     * Namespace name symbol that carries a doc map as metadata. It is stored as AFn, which Symbol
     * extends, so load casts it back before Namespace.find and equals. Metadata plays no part in
     * that lookup or comparison.
     */
    public static AFn NS_SYMBOL;
    /**
     * Same doc map as the symbol's metadata, kept in its own field because load installs it with
     * resetMeta. resetMeta replaces whatever metadata the namespace already had rather than
     * merging into it.
     */
    public static AFn NS_META;
    /**
     * Compared with NS_SYMBOL in load. The two names differ, so the transaction step guarded there
     * runs on every load.
     */
    public static AFn CLOJURE_CORE_SYMBOL;
    /**
     * Each X_VAR field below holds a var interned in the migration namespace, and the matching
     * X_META field holds the map load attaches before binding its root. The pairs must stay
     * matched: swapping two META fields would give functions the wrong doc and arglists with no
     * error raised.
     */
    public static Var BYTES_TO_HEX_VAR;
    /**
     * Marks bytes->hex private. Its doc sets the output length at twice the input count, so a
     * 20-byte array yields 40 hex characters.
     */
    public static AFn BYTES_TO_HEX_META;
    public static Var SKI_FROM_CERT_VAR;
    public static AFn SKI_FROM_CERT_META;
    public static Var AKI_FROM_CERT_VAR;
    /**
     * The arglists show aki-from-cert taking the SKI already computed for the same certificate, so
     * that SKI has to be derived first. Per the doc, an AKI equal to that SKI comes back nil and
     * the certificate is treated as a root.
     */
    public static AFn AKI_FROM_CERT_META;
    public static Var AKI_FROM_CRL_VAR;
    public static AFn AKI_FROM_CRL_META;
    public static Var CERT_TO_PEM_STR_VAR;
    public static AFn CERT_TO_PEM_STR_META;
    public static Var CRL_TO_PEM_STR_VAR;
    public static AFn CRL_TO_PEM_STR_META;
    /**
     * The arglist is one empty vector, so generate-passphrase takes no arguments. Its doc gives 32
     * random bytes rendered as 64 hex characters, which is the doubling rule of bytes->hex applied
     * to 32.
     */
    public static Var GENERATE_PASSPHRASE_VAR;
    public static AFn GENERATE_PASSPHRASE_META;
    /**
     * The doc promises an atomic write with 0600 permissions and creation of parent directories.
     * read-passphrase-file reads the same file back trimmed, and its doc says it raises a
     * structured error when the file is absent.
     */
    public static Var WRITE_PASSPHRASE_VAR;
    public static AFn WRITE_PASSPHRASE_META;
    public static Var READ_PASSPHRASE_FILE_VAR;
    public static AFn READ_PASSPHRASE_FILE_META;
    /**
     * Private ordering helper. Its doc describes repeated passes that move out any entity whose
     * issuer is nil or already placed. Example: with root R (issuer nil), intermediate I (issuer
     * R) and signer S (issuer I), the passes place R, then I, then S. A cycle makes no progress
     * and raises ExceptionInfo.
     */
    public static Var SORT_ENTITIES_VAR;
    public static AFn SORT_ENTITIES_META;
    public static Var READ_CA_ENTITIES_VAR;
    public static AFn READ_CA_ENTITIES_META;
    public static Var READ_CRLS_VAR;
    public static AFn READ_CRLS_META;
    /**
     * Private lookup whose Timestamp-or-nil result matches the :revoked-at field listed in the doc
     * of read-signed-certs.
     */
    public static Var REVOKED_AT_VAR;
    public static AFn REVOKED_AT_META;
    public static Var READ_SIGNED_CERTS_VAR;
    public static AFn READ_SIGNED_CERTS_META;
    public static Var READ_AUTOSIGN_VAR;
    public static AFn READ_AUTOSIGN_META;
    /**
     * read-filesystem-state gathers everything a bulk import writes into one map. Its :entities
     * come parent-first, which the insert order of do-bulk-insert! relies on.
     */
    public static Var READ_FS_STATE_VAR;
    public static AFn READ_FS_STATE_META;
    /**
     * Private writer that takes the state map as its second argument and destructures seven keys
     * from it. Its doc fixes the insert order with entities first, because other tables reference
     * them through foreign keys.
     */
    public static Var DO_BULK_INSERT_VAR;
    public static AFn DO_BULK_INSERT_META;
    /**
     * Destructures only :serial, :signed-certs and :crls from the state map, plus the passphrase
     * used for the key round-trip check. Results carry a :match? flag for counts and serial, and
     * an :ok? flag for each key round-trip.
     */
    public static Var VERIFY_IMPORT_VAR;
    public static AFn VERIFY_IMPORT_META;
    /**
     * Public entry point for a full import. Per its doc, the metadata row moves from in_progress
     * to completed, or to failed before the exception is rethrown.
     */
    public static Var BULK_IMPORT_VAR;
    public static AFn BULK_IMPORT_META;
    /**
     * Private guard used ahead of a delta sync. Per its doc, a changed signer certificate throws,
     * a changed root certificate only logs a warning, and a database with no signer yet is left
     * alone.
     */
    public static Var VERIFY_SIGNER_VAR;
    public static AFn VERIFY_SIGNER_META;
    /**
     * Takes tx, a transaction connection, rather than a db spec, so it runs inside a transaction
     * its caller opened. Per its doc, only serials present in the map with a nil value get marked
     * revoked.
     */
    public static Var RECONCILE_VAR;
    public static AFn RECONCILE_META;
    /**
     * Eleven positional parameters in the same order as bulk-import!. Two of them are written with
     * leading underscores, and the doc says those two are unused.
     */
    public static Var DELTA_SYNC_VAR;
    public static AFn DELTA_SYNC_META;
    /**
     * Export takes capub-path, which neither import function takes. Its twelve parameters
     * therefore do not line up positionally with bulk-import!.
     */
    public static Var EXPORT_VAR;
    public static AFn EXPORT_META;
    /**
     * The one var in this namespace whose root is data rather than a function. Its metadata has
     * only the private flag and source position.
     */
    public static Var CA_TABLES_VAR;
    public static AFn CA_TABLES_META;
    /**
     * Seven table names with ca_migration_metadata left out. Per the doc of truncate-all-tables!,
     * that leaves the migration audit trail in place after cleanup.
     */
    public static AFn CA_TABLES_TO_TRUNCATE;
    /**
     * The doc requires a plain migration-user spec map, not a pooled datasource map, because the
     * role must own the CA sequences for RESTART IDENTITY to succeed.
     */
    public static Var TRUNCATE_VAR;
    public static AFn TRUNCATE_META;

    static {
        // Both builders must finish before load, which dereferences every field they assign. A
        // field left null would fail there with a NullPointerException.
        initConstants();
        initMoreConstants();
        // pushNSandLoader binds *ns* and Clojure's loader var for this thread, using this class's
        // own loader. in-ns inside load can then set *ns*, which Clojure allows only while *ns* is
        // thread-bound, and the change stays local to this thread.
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("galvotor.puppetserver.ca.migration_core__init").getClassLoader());
        try {
            // Runs once per class loader, as part of the JVM's one-time class initialization.
            load();
        } finally {
            // Popping in finally restores the previous *ns* and loader even when load throws, so
            // the calling thread is not left in this namespace. A throw still leaves the static
            // block. A non-Error is reported as ExceptionInInitializerError, and later uses of the
            // class fail.
            Var.popThreadBindings();
        }
    }

    /**
     * Any Throwable raised inside, checked or not, goes through rethrow unchanged instead of being
     * wrapped. Callers therefore see the original exception type.
     */
    public static void load() {
        try {
            ((IFn) IN_NS_VAR.getRawRoot()).invoke(NS_SYMBOL);
            // Namespace.find cannot return null here, because RT.var and then in-ns have both
            // ensured the namespace exists. resetMeta swaps in the doc map.
            Namespace.find((Symbol) NS_SYMBOL).resetMeta((IPersistentMap) NS_META);
            // Runs after the namespace metadata is set and before any var below has a root. A call
            // it made to one of those vars would find the var unbound.
            new migration_core$loading__6814__auto____65187().invoke();
            // Symbol.equals compares only the namespace part and the name, ignoring metadata. With
            // the constants above the names always differ, so the branch runs every time.
            if (!((Symbol) NS_SYMBOL).equals(CLOJURE_CORE_SYMBOL)) {
                // runInTransaction executes the function object inside an STM transaction and
                // returns after it commits. The transaction may retry on conflict, so the body can
                // run more than once.
                LockingTransaction.runInTransaction(new migration_core$fn__67525());
            }
            // For each var, metadata goes on before the root is bound. Var.setMeta also adds :ns
            // and :name entries, so the prepared maps need not carry them. If a step here throws,
            // vars earlier in the list keep their roots and later ones stay unbound.
            BYTES_TO_HEX_VAR.setMeta((IPersistentMap) BYTES_TO_HEX_META);
            // bindRoot installs a newly created function object as the root, replacing any earlier
            // one. Code that already holds the old function value keeps it, while lookups through
            // the var see the new one.
            BYTES_TO_HEX_VAR.bindRoot(new migration_core$bytes__GT_hex());
            SKI_FROM_CERT_VAR.setMeta((IPersistentMap) SKI_FROM_CERT_META);
            SKI_FROM_CERT_VAR.bindRoot(new migration_core$ski_from_cert());
            AKI_FROM_CERT_VAR.setMeta((IPersistentMap) AKI_FROM_CERT_META);
            AKI_FROM_CERT_VAR.bindRoot(new migration_core$aki_from_cert());
            AKI_FROM_CRL_VAR.setMeta((IPersistentMap) AKI_FROM_CRL_META);
            AKI_FROM_CRL_VAR.bindRoot(new migration_core$aki_from_crl());
            CERT_TO_PEM_STR_VAR.setMeta((IPersistentMap) CERT_TO_PEM_STR_META);
            CERT_TO_PEM_STR_VAR.bindRoot(new migration_core$cert__GT_pem_str());
            CRL_TO_PEM_STR_VAR.setMeta((IPersistentMap) CRL_TO_PEM_STR_META);
            CRL_TO_PEM_STR_VAR.bindRoot(new migration_core$crl__GT_pem_str());
            GENERATE_PASSPHRASE_VAR.setMeta((IPersistentMap) GENERATE_PASSPHRASE_META);
            GENERATE_PASSPHRASE_VAR.bindRoot(new migration_core$generate_passphrase());
            WRITE_PASSPHRASE_VAR.setMeta((IPersistentMap) WRITE_PASSPHRASE_META);
            WRITE_PASSPHRASE_VAR.bindRoot(new migration_core$write_passphrase_BANG_());
            READ_PASSPHRASE_FILE_VAR.setMeta((IPersistentMap) READ_PASSPHRASE_FILE_META);
            READ_PASSPHRASE_FILE_VAR.bindRoot(new migration_core$read_passphrase_file());
            SORT_ENTITIES_VAR.setMeta((IPersistentMap) SORT_ENTITIES_META);
            SORT_ENTITIES_VAR.bindRoot(new migration_core$sort_entities_for_insertion());
            READ_CA_ENTITIES_VAR.setMeta((IPersistentMap) READ_CA_ENTITIES_META);
            READ_CA_ENTITIES_VAR.bindRoot(new migration_core$read_ca_entities());
            READ_CRLS_VAR.setMeta((IPersistentMap) READ_CRLS_META);
            READ_CRLS_VAR.bindRoot(new migration_core$read_crls());
            REVOKED_AT_VAR.setMeta((IPersistentMap) REVOKED_AT_META);
            REVOKED_AT_VAR.bindRoot(new migration_core$revoked_at_for_serial());
            READ_SIGNED_CERTS_VAR.setMeta((IPersistentMap) READ_SIGNED_CERTS_META);
            READ_SIGNED_CERTS_VAR.bindRoot(new migration_core$read_signed_certs());
            READ_AUTOSIGN_VAR.setMeta((IPersistentMap) READ_AUTOSIGN_META);
            READ_AUTOSIGN_VAR.bindRoot(new migration_core$read_autosign_rules_deduped());
            READ_FS_STATE_VAR.setMeta((IPersistentMap) READ_FS_STATE_META);
            READ_FS_STATE_VAR.bindRoot(new migration_core$read_filesystem_state());
            DO_BULK_INSERT_VAR.setMeta((IPersistentMap) DO_BULK_INSERT_META);
            DO_BULK_INSERT_VAR.bindRoot(new migration_core$do_bulk_insert_BANG_());
            VERIFY_IMPORT_VAR.setMeta((IPersistentMap) VERIFY_IMPORT_META);
            VERIFY_IMPORT_VAR.bindRoot(new migration_core$verify_import());
            BULK_IMPORT_VAR.setMeta((IPersistentMap) BULK_IMPORT_META);
            BULK_IMPORT_VAR.bindRoot(new migration_core$bulk_import_BANG_());
            VERIFY_SIGNER_VAR.setMeta((IPersistentMap) VERIFY_SIGNER_META);
            VERIFY_SIGNER_VAR.bindRoot(new migration_core$verify_signer_fingerprint_BANG_());
            RECONCILE_VAR.setMeta((IPersistentMap) RECONCILE_META);
            RECONCILE_VAR.bindRoot(new migration_core$reconcile_revocations_BANG_());
            DELTA_SYNC_VAR.setMeta((IPersistentMap) DELTA_SYNC_META);
            DELTA_SYNC_VAR.bindRoot(new migration_core$delta_sync_BANG_());
            EXPORT_VAR.setMeta((IPersistentMap) EXPORT_META);
            EXPORT_VAR.bindRoot(new migration_core$export_to_filesystem_BANG_());
            CA_TABLES_VAR.setMeta((IPersistentMap) CA_TABLES_META);
            // This root is the vector constant itself rather than a function object, so reading
            // the var yields the seven table names in their listed order.
            CA_TABLES_VAR.bindRoot(CA_TABLES_TO_TRUNCATE);
            TRUNCATE_VAR.setMeta((IPersistentMap) TRUNCATE_META);
            // Last binding. Once it returns, every var that the two init methods intern in the
            // migration namespace has both metadata and a root.
            TRUNCATE_VAR.bindRoot(new migration_core$truncate_all_tables_BANG_());
        } catch (Throwable th) {
            // rethrow throws the original Throwable itself, so this throw statement never
            // executes. It only makes the catch block end in a throw for Java's flow analysis.
            throw rethrow(th);
        }
    }

    /**
     * Interns the vars and builds the metadata for the namespace up to export-to-filesystem!,
     * whose var is interned here. That var's metadata is built in initMoreConstants, so both
     * methods must have run before load.
     */
    public static void initConstants() {
        // Touching RT first initializes the Clojure runtime, which loads clojure.core, so in-ns
        // already has its root when load calls it.
        IN_NS_VAR = (Var) RT.var("clojure.core", "in-ns");
        // The symbol's metadata and NS_META hold the same doc text but are built separately.
        // Editing one without the other would make the symbol and the namespace disagree.
        NS_SYMBOL = (AFn) Symbol.intern(null, "galvotor.puppetserver.ca.migration-core").withMeta(RT.map(RT.keyword(null, "doc"), "Pure functions for CA filesystem-to-database bulk import, delta sync, and export.\n   All filesystem reads and JDBC writes are coordinated here;\n   the TK service layer delegates to this namespace."));
        NS_META = (AFn) RT.map(RT.keyword(null, "doc"), "Pure functions for CA filesystem-to-database bulk import, delta sync, and export.\n   All filesystem reads and JDBC writes are coordinated here;\n   the TK service layer delegates to this namespace.");
        CLOJURE_CORE_SYMBOL = Symbol.intern(null, "clojure.core");
        // RT.var interns bytes->hex in the migration namespace, creating that namespace on first
        // use. The var stays unbound until load binds its root.
        BYTES_TO_HEX_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "bytes->hex");
        // Each metadata map is built from alternating key and value arguments. It holds :private
        // true where present, :arglists as a list of one arglist vector, :doc, then :line, :column
        // and :file for the source file. The :line values rise from var to var, following their
        // order in that file.
        BYTES_TO_HEX_META = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "bs")))), RT.keyword(null, "doc"), "Converts a byte array (or any seq of bytes) to a lowercase hex string.\n\n   Parameters:\n     bs - byte array or seq of bytes\n\n   Returns:\n     lowercase hex string of length (* 2 (count bs))", RT.keyword(null, "line"), 27, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        SKI_FROM_CERT_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "ski-from-cert");
        SKI_FROM_CERT_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "cert")))), RT.keyword(null, "doc"), "Extracts the Subject Key Identifier from an X509Certificate and returns it\n   as a lowercase hex string.\n\n   Parameters:\n     cert - java.security.cert.X509Certificate\n\n   Returns:\n     SKI hex string, or nil when the certificate has no SKI extension", RT.keyword(null, "line"), 42, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        AKI_FROM_CERT_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "aki-from-cert");
        AKI_FROM_CERT_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "cert"), Symbol.intern(null, "ski")))), RT.keyword(null, "doc"), "Extracts the Authority Key Identifier key-identifier bytes from an\n   X509Certificate and returns them as a lowercase hex string.\n   Returns nil when the AKI extension is absent, has no key-identifier field,\n   or when AKI equals SKI (self-signed certificate treated as root).\n\n   Parameters:\n     cert - java.security.cert.X509Certificate\n     ski  - SKI hex string already computed for this cert (to detect self-referential AKI)\n\n   Returns:\n     AKI hex string, or nil for root / self-signed certificates", RT.keyword(null, "line"), 55, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        AKI_FROM_CRL_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "aki-from-crl");
        AKI_FROM_CRL_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "crl")))), RT.keyword(null, "doc"), "Extracts the Authority Key Identifier from an X509CRL and returns it as a\n   lowercase hex string.\n\n   Parameters:\n     crl - java.security.cert.X509CRL\n\n   Returns:\n     AKI hex string, or nil when the extension is absent", RT.keyword(null, "line"), 73, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        CERT_TO_PEM_STR_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "cert->pem-str");
        CERT_TO_PEM_STR_META = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "cert")))), RT.keyword(null, "doc"), "Converts an X509Certificate to a PEM-encoded string.\n\n   Parameters:\n     cert - java.security.cert.X509Certificate\n\n   Returns:\n     PEM string for the certificate", RT.keyword(null, "line"), 91, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        CRL_TO_PEM_STR_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "crl->pem-str");
        CRL_TO_PEM_STR_META = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "crl")))), RT.keyword(null, "doc"), "Converts an X509CRL to a PEM-encoded string.\n\n   Parameters:\n     crl - java.security.cert.X509CRL\n\n   Returns:\n     PEM string for the CRL", RT.keyword(null, "line"), 104, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        GENERATE_PASSPHRASE_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "generate-passphrase");
        // Tuple.create with no items gives an empty vector, the arglist of a zero-argument
        // function.
        GENERATE_PASSPHRASE_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create())), RT.keyword(null, "doc"), "Generates a 64-character lowercase hex passphrase from 32 cryptographically\n   random bytes.\n\n   Returns:\n     64-character lowercase hex string", RT.keyword(null, "line"), 121, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        WRITE_PASSPHRASE_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "write-passphrase!");
        WRITE_PASSPHRASE_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "path"), Symbol.intern(null, "passphrase")))), RT.keyword(null, "doc"), "Atomically writes `passphrase` to `path` with POSIX permissions rw-------\n   (0600). Parent directories are created if absent.\n\n   Parameters:\n     path       - absolute path string where the passphrase file should be written\n     passphrase - passphrase string to persist\n\n   Returns:\n     nil\n\n   Side effects:\n     Creates or overwrites the file at path with 0600 permissions", RT.keyword(null, "line"), 132, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        READ_PASSPHRASE_FILE_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "read-passphrase-file");
        READ_PASSPHRASE_FILE_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "path")))), RT.keyword(null, "doc"), "Reads and returns the trimmed string content of the file at `path`.\n   Throws a structured ::missing-passphrase-file error with an actionable\n   message when the file is absent. Used by both the database storage service\n   and ca-migration-service (replica mode) so behaviour and message stay\n   consistent.", RT.keyword(null, "line"), 171, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        SORT_ENTITIES_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "sort-entities-for-insertion");
        // Private vars like this one cannot be named by symbol from another namespace; outside
        // code has to reach them through the var object.
        SORT_ENTITIES_META = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "entity-maps")))), RT.keyword(null, "doc"), "Returns `entity-maps` in an order where parent entities (those whose\n   subject-key-id is referenced as issuer-key-id by another entity) appear\n   before their children.  Uses an iterative pass: in each iteration entities\n   whose parent has already been placed (or whose issuer-key-id is nil) are\n   moved to the result.  Throws ExceptionInfo on circular dependency.\n\n   Parameters:\n     entity-maps - seq of maps each with :subject-key-id and :issuer-key-id keys\n\n   Returns:\n     vec of entity maps in insertion order", RT.keyword(null, "line"), 189, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        READ_CA_ENTITIES_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "read-ca-entities");
        READ_CA_ENTITIES_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "cacert-path"), Symbol.intern(null, "cakey-path"), Symbol.intern(null, "passphrase")))), RT.keyword(null, "doc"), "Reads the CA certificate chain from `cacert-path`, optionally encrypts the\n   private key at `cakey-path` using `passphrase`, and returns an ordered vec\n   of entity maps ready for insertion into ca_entities.\n\n   Entity maps have keys:\n     :subject-key-id        - SKI hex string\n     :issuer-key-id         - parent SKI hex string, nil for root\n     :alias                 - \"signer\" for the signing entity, nil for others\n     :cert-pem              - PEM string of this entity's certificate\n     :public-key-pem        - PEM string of this entity's public key\n     :private-key-pkcs8-pem - PKCS#8-encrypted private key PEM, nil when key absent\n\n   The signing entity is identified as the entity whose SKI matches the first\n   certificate in the chain (the same logic used by FilesystemStorageService).\n\n   Parameters:\n     cacert-path - absolute path to the CA certificate chain PEM file\n     cakey-path  - absolute path to the CA private key PEM file (may not exist)\n     passphrase  - passphrase string for PKCS#8 encryption\n\n   Returns:\n     vec of entity maps sorted for FK-safe insertion (parents before children)", RT.keyword(null, "line"), 220, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        READ_CRLS_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "read-crls");
        // Per its doc, the first block of each CRL file is tagged full or infra and the later
        // blocks common, because the database query that rebuilds the served chain finds ancestors
        // by common. Example: a full file with signer and root CRLs plus an infra file with infra
        // and the same root CRL gives full, common, infra, common. The two identical common rows
        // are deduplicated, leaving three.
        READ_CRLS_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "cacrl-path"), Symbol.intern(null, "infra-crl-path")))), RT.keyword(null, "doc"), "Reads the full CRL chain from `cacrl-path` and the optional infra CRL from\n   `infra-crl-path`, returning a vec of CRL row maps ready for ca_crls.\n\n   Each map has keys:\n     :subject-key-id - AKI hex string identifying the signing entity\n     :scope          - \"full\" for the signer CRL, \"infra\" for the signer's infra CRL,\n                       \"common\" for ancestor (root CA) CRLs shared across scopes\n     :crl-pem        - PEM string of the individual CRL\n     :crl-number     - BigInteger CRL sequence number\n\n   In a multi-level CA hierarchy, `cacrl-path` contains one block per issuing CA:\n   the signer CRL (scope=\"full\") followed by zero or more ancestor CA CRLs\n   (scope=\"common\" each). `infra-crl-path`, when provided, follows the same layout\n   with the signer's infra CRL (scope=\"infra\") first. The DB recursive CTE that\n   assembles the served CRL chain looks up the signer entity (depth=0) by\n   scope=\"full\" and ancestor entities (depth>0) by scope=\"common\". Tagging all\n   blocks as \"full\" causes ancestor CRLs to be invisible to the CTE, so the served\n   chain is missing the ancestor CA CRL blocks.\n\n   When both chains share the same ancestor CA CRLs (as in the standard PE two-level\n   hierarchy), the ancestor rows are deduplicated by full map value equality before\n   being returned so that the caller's CRL count matches what the DB will contain\n   after the ON CONFLICT upsert in do-bulk-insert!. Deduplication is effective only\n   when the PEM content for the shared CRL is identical in both chain files.\n\n   Parameters:\n     cacrl-path      - absolute path to the full CRL chain PEM file\n     infra-crl-path  - absolute path to the infra CRL PEM file, or nil\n\n   Returns:\n     vec of CRL row maps; empty vec when both files are absent", RT.keyword(null, "line"), 276, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        REVOKED_AT_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "revoked-at-for-serial");
        REVOKED_AT_META = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "crls"), Symbol.intern(null, "serial")))), RT.keyword(null, "doc"), "Looks up the revocation date for `serial` across all CRLs in `crls`.\n   Returns a java.sql.Timestamp, or nil when the certificate is not revoked.\n\n   Parameters:\n     crls   - seq of X509CRL objects\n     serial - BigInteger serial number to check", RT.keyword(null, "line"), 341, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        READ_SIGNED_CERTS_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "read-signed-certs");
        READ_SIGNED_CERTS_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "signeddir"), Symbol.intern(null, "crls")))), RT.keyword(null, "doc"), "Reads all signed certificates from `signeddir`, resolves revocation state\n   against `crls`, and returns a vec of row maps ready for ca_signed_certificates.\n\n   Each map has keys:\n     :certname         - certificate common name string (from filename)\n     :serial           - BigInteger serial number\n     :cert-pem         - PEM-encoded certificate string\n     :not-before       - java.sql.Timestamp\n     :not-after        - java.sql.Timestamp\n     :authority-key-id - AKI hex string (signing CA's SKI)\n     :revoked-at       - java.sql.Timestamp, or nil when not revoked\n\n   Parameters:\n     signeddir - absolute path to the signed certificates directory\n     crls      - seq of X509CRL objects used for revocation lookup\n\n   Returns:\n     vec of signed certificate row maps", RT.keyword(null, "line"), 354, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        READ_AUTOSIGN_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "read-autosign-rules-deduped");
        READ_AUTOSIGN_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "autosign-path")))), RT.keyword(null, "doc"), "Reads autosign rules from `autosign-path`, deduplicates them (first occurrence\n   wins) logging a warning for each duplicate, and returns an ordered vec of maps\n   ready for ca_autosign_rules.\n\n   Each map has keys:\n     :rule       - rule string\n     :sort-order - 0-based integer reflecting the original line order\n\n   Parameters:\n     autosign-path - absolute path to autosign.conf\n\n   Returns:\n     ordered vec of {:rule rule :sort-order n} maps with no duplicates", RT.keyword(null, "line"), 400, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        READ_FS_STATE_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "read-filesystem-state");
        // RT.vector builds this ten-name arglist because Tuple.create has overloads for at most
        // six items. The same holds for the other long arglists below.
        READ_FS_STATE_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern(null, "cacert-path"), Symbol.intern(null, "cakey-path"), Symbol.intern(null, "cacrl-path"), Symbol.intern(null, "infra-crl-path"), Symbol.intern(null, "signeddir"), Symbol.intern(null, "csrdir"), Symbol.intern(null, "serial-path"), Symbol.intern(null, "autosign-path"), Symbol.intern(null, "infra-nodes-path"), Symbol.intern(null, "passphrase")))), RT.keyword(null, "doc"), "Reads all CA state from the filesystem and assembles it into a single map.\n\n   Parameters:\n     cacert-path     - absolute path to CA certificate chain PEM file\n     cakey-path      - absolute path to CA private key PEM file\n     cacrl-path      - absolute path to full CRL chain PEM file\n     infra-crl-path  - absolute path to infra CRL PEM file, or nil\n     signeddir       - absolute path to signed certificates directory\n     csrdir          - absolute path to pending CSRs directory\n     serial-path     - absolute path to the serial number file\n     autosign-path   - absolute path to autosign.conf\n     infra-nodes-path - absolute path to infra_inventory.txt\n     passphrase      - passphrase string for PKCS#8 key encryption\n\n   Returns:\n     map with keys:\n       :entities       - ordered vec of entity row maps (parents first)\n       :crls           - vec of CRL row maps\n       :serial         - BigInteger next-serial value\n       :signed-certs   - vec of signed certificate row maps\n       :csrs           - vec of {:certname :pem} maps (as returned by fs-storage/list-csrs)\n       :infra-nodes    - vec of certname strings\n       :autosign-rules - vec of {:rule :sort-order} maps (deduplicated)", RT.keyword(null, "line"), 437, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        DO_BULK_INSERT_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "do-bulk-insert!");
        // The second arglist element is a map of :keys to a vector of names, the destructuring
        // form. The function takes the state map as one argument and pulls out the seven named
        // keys.
        DO_BULK_INSERT_META = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "db"), RT.map(RT.keyword(null, "keys"), RT.vector(Symbol.intern(null, "entities"), Symbol.intern(null, "crls"), Symbol.intern(null, "serial"), Symbol.intern(null, "signed-certs"), Symbol.intern(null, "csrs"), Symbol.intern(null, "infra-nodes"), Symbol.intern(null, "autosign-rules")))))), RT.keyword(null, "doc"), "Writes all state from `fs-state` into the database inside a single\n   transaction.  Entities are inserted first (required by FK constraints),\n   followed by CRLs, serial, signed certs, CSRs, infra nodes, and autosign rules.\n\n   Parameters:\n     db       - JDBC db-spec (HikariCP datasource map)\n     fs-state - map returned by `read-filesystem-state`\n\n   Returns:\n     nil\n\n   Side effects:\n     Inserts rows into ca_entities, ca_crls, ca_serial, ca_signed_certificates,\n     ca_certificate_requests, ca_infra_nodes, and ca_autosign_rules", RT.keyword(null, "line"), 488, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        VERIFY_IMPORT_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "verify-import");
        // This destructuring keys vector has only three names, so Tuple.create is enough for it,
        // while the seven-name vector above needs RT.vector.
        VERIFY_IMPORT_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "db"), RT.map(RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "serial"), Symbol.intern(null, "signed-certs"), Symbol.intern(null, "crls"))), Symbol.intern(null, "passphrase")))), RT.keyword(null, "doc"), "Runs a post-import verification pass comparing database state against\n   the filesystem state snapshot.  Returns a map of verification results;\n   all individual checks include a :match? boolean.\n\n   Parameters:\n     db               - JDBC db-spec\n     fs-state         - map returned by `read-filesystem-state`\n     passphrase       - passphrase string for PKCS#8 key round-trip check\n\n   Returns:\n     map with keys:\n       :cert-count    - {:db n :fs n :match? bool}\n       :serial        - {:db n :fs n :match? bool}\n       :crl-count     - {:db n :fs n :match? bool}\n       :key-round-trips - vec of {:subject-key-id ski :ok? bool}", RT.keyword(null, "line"), 526, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        BULK_IMPORT_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "bulk-import!");
        BULK_IMPORT_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern(null, "db"), Symbol.intern(null, "cacert-path"), Symbol.intern(null, "cakey-path"), Symbol.intern(null, "cacrl-path"), Symbol.intern(null, "infra-crl-path"), Symbol.intern(null, "signeddir"), Symbol.intern(null, "csrdir"), Symbol.intern(null, "serial-path"), Symbol.intern(null, "autosign-path"), Symbol.intern(null, "infra-nodes-path"), Symbol.intern(null, "passphrase")))), RT.keyword(null, "doc"), "Executes the full bulk import lifecycle:\n     1. Records an 'in_progress' migration metadata row.\n     2. Reads all CA state from the filesystem.\n     3. Inserts all state into the database in a single transaction.\n     4. Runs a verification pass.\n     5. Updates the metadata row to 'completed' with verification details.\n     6. Returns a result map.\n\n   On any exception the metadata row is updated to 'failed' before re-throwing.\n\n   Parameters:\n     db               - JDBC db-spec (HikariCP datasource map)\n     cacert-path      - absolute path to CA certificate chain PEM file\n     cakey-path       - absolute path to CA private key PEM file\n     cacrl-path       - absolute path to full CRL chain PEM file\n     infra-crl-path   - absolute path to infra CRL PEM file, or nil\n     signeddir        - absolute path to signed certificates directory\n     csrdir           - absolute path to pending CSRs directory\n     serial-path      - absolute path to the serial number file\n     autosign-path    - absolute path to autosign.conf\n     infra-nodes-path - absolute path to infra_inventory.txt\n     passphrase       - passphrase string for PKCS#8 key encryption\n\n   Returns:\n     map with :migration-id, :status \"completed\", and :verification keys", RT.keyword(null, "line"), 570, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        VERIFY_SIGNER_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "verify-signer-fingerprint!");
        VERIFY_SIGNER_META = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "db"), Symbol.intern(null, "cacert-path")))), RT.keyword(null, "doc"), "Compares the signing CA certificate on the filesystem against the signer entity\n   stored in the database.  Throws ExceptionInfo when the signer certificate differs\n   from the database record — indicating the CA key has been replaced since the last\n   import.  Warns (but continues) when any root CA certificate in the filesystem chain\n   differs from the corresponding database entity.  No-op when the database has no\n   signer entity yet (first import).\n\n   Parameters:\n     db          - JDBC db-spec\n     cacert-path - absolute path to CA certificate chain PEM file\n\n   Throws:\n     ExceptionInfo with :kind ::signer-fingerprint-mismatch when the signer cert\n     does not match the database record", RT.keyword(null, "line"), 627, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        RECONCILE_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "reconcile-revocations!");
        RECONCILE_META = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "tx"), Symbol.intern(null, "all-crls"), Symbol.intern(null, "db-revocation-map")))), RT.keyword(null, "doc"), "Walks all revoked-certificate entries across `all-crls` and marks any\n   certificate that is present in `db-revocation-map` (i.e. exists in the\n   database) and not yet revoked (nil value) as revoked in the database.\n   Always runs regardless of the CRL number to catch any revocations that\n   may have been missed in a previous partial import.\n\n   Parameters:\n     tx                - JDBC transaction connection\n     all-crls          - seq of X509CRL objects\n     db-revocation-map - map of BigInteger serial → java.sql.Timestamp|nil\n                         as returned by db-storage/get-db-revocation-map", RT.keyword(null, "line"), 675, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        DELTA_SYNC_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "delta-sync!");
        // The names _cakey-path and _passphrase keep their leading underscores as given; the doc
        // pairs them with both parameters being unused.
        DELTA_SYNC_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern(null, "db"), Symbol.intern(null, "cacert-path"), Symbol.intern(null, "_cakey-path"), Symbol.intern(null, "cacrl-path"), Symbol.intern(null, "infra-crl-path"), Symbol.intern(null, "signeddir"), Symbol.intern(null, "csrdir"), Symbol.intern(null, "serial-path"), Symbol.intern(null, "autosign-path"), Symbol.intern(null, "infra-nodes-path"), Symbol.intern(null, "_passphrase")))), RT.keyword(null, "doc"), "Executes an incremental delta-sync lifecycle:\n     1. Verifies that the filesystem signer certificate matches the database record.\n     2. Imports new signed certificates present on the filesystem but absent from the database.\n     3. Reconciles revocation state from the filesystem CRLs against the database.\n     4. Fast-forwards the serial number to match the filesystem.\n     5. Imports new certificate signing requests present on the filesystem.\n     6. Replaces infra nodes with the current filesystem state.\n     7. Replaces autosign rules with the current filesystem state.\n     8. Records migration metadata with type=delta_sync.\n\n   On any exception the metadata row is updated to 'failed' before re-throwing.\n\n   Parameters:\n     db               - JDBC db-spec (HikariCP datasource map)\n     cacert-path      - absolute path to CA certificate chain PEM file\n     cakey-path       - absolute path to CA private key PEM file (unused; present for API symmetry with bulk-import!)\n     cacrl-path       - absolute path to full CRL chain PEM file\n     infra-crl-path   - absolute path to infra CRL PEM file, or nil\n     signeddir        - absolute path to signed certificates directory\n     csrdir           - absolute path to pending CSRs directory\n     serial-path      - absolute path to the serial number file\n     autosign-path    - absolute path to autosign.conf\n     infra-nodes-path - absolute path to infra_inventory.txt\n     passphrase       - passphrase string (unused in delta sync; present for API symmetry)\n\n   Returns:\n     map with :migration-id, :status \"completed\", and :verification keys", RT.keyword(null, "line"), 701, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        // Only the var is interned here; its metadata map, EXPORT_META, is built at the start of
        // initMoreConstants.
        EXPORT_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "export-to-filesystem!");
    }

    /**
     * Finishes the constants with the export metadata, the table-name vector and the truncate var.
     * It reads no field set by initConstants, but load needs both methods to have run.
     */
    public static void initMoreConstants() {
        // Per its doc, export-to-filesystem! decrypts the private key with the passphrase before
        // writing it. It raises ExceptionInfo when the database holds no signer entity.
        EXPORT_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern(null, "db"), Symbol.intern(null, "cacert-path"), Symbol.intern(null, "cakey-path"), Symbol.intern(null, "capub-path"), Symbol.intern(null, "cacrl-path"), Symbol.intern(null, "infra-crl-path"), Symbol.intern(null, "signeddir"), Symbol.intern(null, "csrdir"), Symbol.intern(null, "serial-path"), Symbol.intern(null, "autosign-path"), Symbol.intern(null, "infra-nodes-path"), Symbol.intern(null, "passphrase")))), RT.keyword(null, "doc"), "Exports all CA state from the database to the filesystem.  Writes:\n     - CA certificate chain to cacert-path (signer-first order)\n     - CA public key to capub-path\n     - CA private key to cakey-path (decrypted from PKCS#8 using passphrase)\n     - Full CRL chain to cacrl-path\n     - Infra CRL to infra-crl-path (when present in the database)\n     - All non-superseded signed certificates to {signeddir}/{certname}.pem\n     - All pending CSRs to {csrdir}/{certname}.pem\n     - Serial number to serial-path\n     - Infra nodes to infra-nodes-path\n     - Autosign rules to autosign-path\n\n   Parameters:\n     db               - JDBC db-spec\n     cacert-path      - absolute path to write CA certificate chain\n     cakey-path       - absolute path to write CA private key\n     capub-path       - absolute path to write CA public key\n     cacrl-path       - absolute path to write full CRL chain\n     infra-crl-path   - absolute path to write infra CRL, or nil to skip\n     signeddir        - absolute path to signed certificates directory\n     csrdir           - absolute path to pending CSRs directory\n     serial-path      - absolute path to write serial number\n     autosign-path    - absolute path to write autosign rules\n     infra-nodes-path - absolute path to write infra nodes file\n     passphrase       - passphrase string for PKCS#8 private key decryption\n\n   Returns:\n     map with :migration-id, :cert-count, and :csr-count\n\n   Throws:\n     ExceptionInfo with :kind ::no-signer-entity when the database has no signer", RT.keyword(null, "line"), 800, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        CA_TABLES_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "ca-tables-to-truncate");
        // No :arglists or :doc entries here, since this var holds data rather than a function.
        CA_TABLES_META = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), 894, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
        // Per the truncate doc, these names go into one TRUNCATE statement. That way the foreign
        // keys among ca_entities, ca_crls and ca_signed_certificates, including the self-reference
        // of ca_entities, do not block it.
        CA_TABLES_TO_TRUNCATE = (AFn) RT.vector("ca_serial", "ca_entities", "ca_signed_certificates", "ca_certificate_requests", "ca_crls", "ca_infra_nodes", "ca_autosign_rules");
        TRUNCATE_VAR = (Var) RT.var("galvotor.puppetserver.ca.migration-core", "truncate-all-tables!");
        // Per its doc, the single serial row is re-seeded after truncation so serial allocation
        // keeps working without rerunning the seed migration.
        TRUNCATE_META = (AFn) RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "db")))), RT.keyword(null, "doc"), "Truncates all CA data tables in a single transaction, then re-seeds the\n   single ca_serial row so subsequent serial allocations work without\n   requiring the seed migration to re-run.\n\n   ca_migration_metadata is intentionally excluded — it is a migration audit\n   trail, not CA data. Preserving it means GET /puppet-ca/v1/migration/status\n   continues to return a structured body after cleanup-db, which the acceptance\n   tests require (PE-44292).\n\n   Tables are listed together in a single TRUNCATE so PostgreSQL accepts the\n   inter-table foreign-key references (ca_signed_certificates → ca_entities,\n   ca_crls → ca_entities, ca_entities → ca_entities self-reference).\n   RESTART IDENTITY resets the sequences of the truncated tables.\n\n   Parameters:\n     db - JDBC db-spec for the migration user (plain spec map as returned by\n          spec->migration-db-spec, NOT a HikariCP datasource map); the role must\n          own the CA sequences to permit RESTART IDENTITY\n\n   Returns nil.", RT.keyword(null, "line"), 903, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "galvotor/puppetserver/ca/migration_core.clj");
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so it never fails and the original
        // object is thrown. Callers let T be inferred as RuntimeException, so they need no throws
        // clause for checked exceptions. The method never returns normally.
        throw (T) thrown;
    }
}
