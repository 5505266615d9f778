-- Tables of migration-core; safe to apply more than once.
CREATE TABLE IF NOT EXISTS ca_entities (
  subject_key_id text PRIMARY KEY,
  issuer_key_id text NULL REFERENCES ca_entities (subject_key_id),
  alias text NULL,
  cert_pem text NOT NULL,
  public_key_pem text NOT NULL,
  private_key_pkcs8_pem text NULL
);
CREATE TABLE IF NOT EXISTS ca_crls (
  id bigserial PRIMARY KEY,
  subject_key_id text NOT NULL REFERENCES ca_entities (subject_key_id),
  scope text NOT NULL,
  crl_pem text NOT NULL,
  crl_number numeric,
  UNIQUE (subject_key_id, scope)
);
CREATE TABLE IF NOT EXISTS ca_serial (next_serial numeric NOT NULL);
INSERT INTO ca_serial (next_serial) SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM ca_serial);
CREATE TABLE IF NOT EXISTS ca_signed_certificates (
  id bigserial PRIMARY KEY,
  certname text NOT NULL,
  serial numeric NOT NULL UNIQUE,
  cert_pem text NOT NULL,
  not_before timestamp NOT NULL,
  not_after timestamp NOT NULL,
  authority_key_id text REFERENCES ca_entities (subject_key_id),
  revoked_at timestamp NULL
);
CREATE TABLE IF NOT EXISTS ca_certificate_requests (certname text PRIMARY KEY, csr_pem text NOT NULL);
CREATE TABLE IF NOT EXISTS ca_infra_nodes (certname text PRIMARY KEY);
CREATE TABLE IF NOT EXISTS ca_autosign_rules (id bigserial PRIMARY KEY, rule text NOT NULL, sort_order integer NOT NULL);
CREATE TABLE IF NOT EXISTS ca_migration_metadata (
  id bigserial PRIMARY KEY,
  migration_type text NOT NULL CHECK (migration_type IN ('bulk_import', 'delta_sync', 'export')),
  status text NOT NULL CHECK (status IN ('in_progress', 'completed', 'failed')),
  started_at timestamp NOT NULL,
  completed_at timestamp NULL,
  details text NULL
);
