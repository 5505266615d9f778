(ns galvotor.puppetserver.ca.migration-core-test
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is]]
            [galvotor.puppetserver.ca.migration-core :as mc])
  (:import (java.nio.file Files)
           (java.nio.file.attribute FileAttribute PosixFilePermissions)
           (java.security.cert CertificateFactory)))

;; The test CA (src/test/resources/ca): a root and a signer with EC keys; a.example (serial 16) and
;; b.example (serial 17, revoked) signed; a CSR for c.example.
(def ca (.getPath (io/file (io/resource "ca"))))
(def root-ski "de6db53b339ccb4749ce74689692e4dbf7200a2f")
(def signer-ski "126fb66b4687ad0508c7a5bc646d8d573e9120fd")
(def db {:dbtype "postgresql" :host (System/getenv "PGHOST") :port (System/getenv "PGPORT")
         :user (System/getenv "PGUSER") :dbname (System/getenv "PGDATABASE")})

(defn- tmp-dir [] (str (Files/createTempDirectory "migration-core" (make-array FileAttribute 0))))
(defn- paths [dir]
  (map #(str dir "/" %) ["ca_crt.pem" "ca_key.pem" "ca_crl.pem" "infra_crl.pem" "signed" "requests" "serial"
                         "autosign.conf" "infra_inventory.txt"]))
(defn- fs-state [dir passphrase] (apply mc/read-filesystem-state (concat (paths dir) [passphrase])))
(defn- import! [] (apply mc/bulk-import! db (concat (paths ca) ["pw"])))
(defn- sync! [] (apply mc/delta-sync! db (concat (paths ca) [nil])))
(defn- export! [dir]
  (let [[cacert cakey & more] (paths dir)]
    (apply mc/export-to-filesystem! db cacert cakey (str dir "/ca_pub.pem") (concat more ["pw"]))))
(defn- rows [sql] (jdbc/query db [sql]))
(defn- statuses [] (map :status (rows "SELECT status FROM ca_migration_metadata ORDER BY id")))
(defn- error-kind [f] (try (f) nil (catch clojure.lang.ExceptionInfo e (:kind (ex-data e)))))
(defn- fresh-db! []
  (jdbc/execute! db ["DROP SCHEMA public CASCADE; CREATE SCHEMA public"])
  (jdbc/execute! db [(slurp (io/resource "galvotor/puppetserver/ca/schema.sql"))]))

(deftest key-identifiers
  (let [factory (CertificateFactory/getInstance "X.509")
        [signer root] (with-open [in (io/input-stream (str ca "/ca_crt.pem"))] (vec (.generateCertificates factory in)))
        crl (with-open [in (io/input-stream (str ca "/ca_crl.pem"))] (.generateCRL factory in))]
    (is (= [root-ski signer-ski] (map mc/ski-from-cert [root signer])))
    (is (nil? (mc/aki-from-cert root root-ski)))
    (is (= root-ski (mc/aki-from-cert signer signer-ski)))
    (is (= signer-ski (mc/aki-from-crl crl)))
    (is (= signer (.generateCertificate factory (io/input-stream (.getBytes (#'mc/cert->pem-str signer))))))))

(deftest passphrase
  (let [dir (tmp-dir)
        path (str dir "/new/passphrase")
        passphrase (mc/generate-passphrase)]
    (is (re-matches #"[0-9a-f]{64}" passphrase))
    (is (nil? (mc/write-passphrase! path "older")))
    (mc/write-passphrase! path (str passphrase "\n"))
    (is (= passphrase (mc/read-passphrase-file path)))
    (is (= "rw-------" (PosixFilePermissions/toString (Files/getPosixFilePermissions (.toPath (io/file path)) (make-array java.nio.file.LinkOption 0)))))
    (is (= ::mc/missing-passphrase-file (error-kind #(mc/read-passphrase-file (str dir "/absent")))))))

(deftest reading-the-ca-directory
  (let [{:keys [entities crls signed-certs] :as state} (fs-state ca "pw")]
    (is (= [[root-ski nil nil false] [signer-ski root-ski "signer" true]]
           (map (juxt :subject-key-id :issuer-key-id :alias (comp some? :private-key-pkcs8-pem)) entities)))
    (is (.startsWith (:private-key-pkcs8-pem (second entities)) "-----BEGIN ENCRYPTED PRIVATE KEY-----"))
    (is (= [[signer-ski "full" 1] [root-ski "common" 1] [signer-ski "infra" 2]]
           (map (juxt :subject-key-id :scope :crl-number) crls)))
    (is (= [["a.example" 16 signer-ski false] ["b.example" 17 signer-ski true]]
           (map (juxt :certname :serial :authority-key-id (comp some? :revoked-at)) signed-certs)))
    (is (= [18 ["c.example"] ["a.example"]] [(:serial state) (map :certname (:csrs state)) (:infra-nodes state)]))
    (is (= [{:rule "*.example" :sort-order 0} {:rule "c.example" :sort-order 1}] (:autosign-rules state)))))

(deftest circular-entities
  (is (= ::mc/circular-entity-dependency
         (error-kind #(#'mc/sort-entities-for-insertion [{:subject-key-id "a" :issuer-key-id "b"}
                                                         {:subject-key-id "b" :issuer-key-id "a"}])))))

(deftest bulk-import
  (fresh-db!)
  (let [{:keys [status verification]} (import!)]
    (is (= "completed" status))
    (is (every? :match? (map verification [:cert-count :serial :crl-count])))
    (is (= [true] (map :ok? (:key-round-trips verification)))))
  (is (thrown? java.sql.SQLException (import!)))
  (is (= ["completed" "failed"] (statuses)))
  (is (= [false] (map :ok? (:key-round-trips (mc/verify-import db (fs-state ca "pw") "wrong"))))))

(deftest delta-sync
  (fresh-db!)
  (import!)
  (jdbc/execute! db ["DELETE FROM ca_signed_certificates WHERE certname = 'a.example'"])
  (jdbc/execute! db ["UPDATE ca_signed_certificates SET revoked_at = NULL"])
  (jdbc/execute! db ["DELETE FROM ca_infra_nodes; DELETE FROM ca_certificate_requests"])
  (is (= {:new-certs 1 :newly-revoked 1 :new-csrs 1 :serial 18} (:verification (sync!))))
  (is (= [["a.example" false] ["b.example" true]]
         (map (juxt :certname (comp some? :revoked_at)) (rows "SELECT * FROM ca_signed_certificates ORDER BY certname"))))
  (is (= [["a.example"] ["c.example"]] (map #(map :certname (rows (str "SELECT certname FROM " %)))
                                            ["ca_infra_nodes" "ca_certificate_requests"])))
  (is (= {:new-certs 0 :newly-revoked 0 :new-csrs 0 :serial 18} (:verification (sync!))))
  (jdbc/execute! db ["UPDATE ca_entities SET cert_pem = (SELECT cert_pem FROM ca_entities WHERE alias IS NULL)
                      WHERE alias = 'signer'; DELETE FROM ca_infra_nodes"])
  (is (= ::mc/signer-fingerprint-mismatch (error-kind sync!)))
  (is (= "failed" (last (statuses))))
  (is (empty? (rows "SELECT * FROM ca_infra_nodes"))))

(deftest export
  (fresh-db!)
  (is (= ::mc/no-signer-entity (error-kind #(export! (tmp-dir)))))
  (import!)
  (jdbc/execute! db ["INSERT INTO ca_signed_certificates (certname, serial, cert_pem, not_before, not_after)
                      SELECT certname, 1, 'superseded', not_before, not_after FROM ca_signed_certificates LIMIT 1"])
  (let [out (tmp-dir)
        without-keys #(update % :entities (partial map (fn [e] (dissoc e :private-key-pkcs8-pem))))]
    (is (= {:cert-count 2 :csr-count 1} (dissoc (export! out) :migration-id)))
    (is (= (without-keys (fs-state ca "pw")) (without-keys (fs-state out "pw"))))
    (is (= (map #(slurp (str ca %)) ["/ca_key.pem" "/ca_pub.pem"]) (map #(slurp (str out %)) ["/ca_key.pem" "/ca_pub.pem"])))))

(deftest truncate
  (fresh-db!)
  (import!)
  (is (nil? (mc/truncate-all-tables! db)))
  (is (= [0 0 0 0 0 0] (map #(:count (first (rows (str "SELECT count(*) FROM " %))))
                            ["ca_entities" "ca_signed_certificates" "ca_certificate_requests" "ca_crls"
                             "ca_infra_nodes" "ca_autosign_rules"])))
  (is (= [1M] (map :next_serial (rows "SELECT next_serial FROM ca_serial"))))
  (is (= ["completed"] (statuses)))
  (is (= "completed" (:status (import!)))))
