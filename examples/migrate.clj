;; Moves the CA directory CA-DIR into PostgreSQL and back, as a caller of migration-core does.
;; Usage: clojure.main examples/migrate.clj PASSPHRASE-FILE CA-DIR import|sync|truncate|export OUT-DIR
;; The database is the one that PGHOST, PGPORT, PGUSER and PGDATABASE name.
(require '[galvotor.puppetserver.ca.migration-core :as migration]
         '[clojure.java.io :as io]
         '[clojure.java.jdbc :as jdbc])

(let [[passphrase-file ca-dir command out-dir] *command-line-args*
      env #(System/getenv %)
      db {:dbtype "postgresql" :host (env "PGHOST") :port (env "PGPORT")
          :user (env "PGUSER") :dbname (env "PGDATABASE")}
      passphrase (if (.exists (io/file passphrase-file))
                   (migration/read-passphrase-file passphrase-file)
                   (doto (migration/generate-passphrase) (->> (migration/write-passphrase! passphrase-file))))
      paths (fn [dir & names] (map #(str dir "/" %) names))
      [cacert cakey & more] (paths ca-dir "ca_crt.pem" "ca_key.pem" "ca_crl.pem" "infra_crl.pem" "signed"
                                   "requests" "serial" "autosign.conf" "infra_inventory.txt")]
  (jdbc/execute! db [(slurp (io/resource "galvotor/puppetserver/ca/schema.sql"))])
  (prn (case command
         "import" (apply migration/bulk-import! db cacert cakey (concat more [passphrase]))
         "sync" (apply migration/delta-sync! db cacert cakey (concat more [passphrase]))
         "truncate" (migration/truncate-all-tables! db)
         "export" (apply migration/export-to-filesystem! db
                         (concat (paths out-dir "ca_crt.pem" "ca_key.pem" "ca_pub.pem" "ca_crl.pem" "infra_crl.pem"
                                        "signed" "requests" "serial" "autosign.conf" "infra_inventory.txt")
                                 [passphrase])))))
