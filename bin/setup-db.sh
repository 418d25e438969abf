#!/bin/bash
# Sets up the local PostgreSQL that the management server and the SNMP agent use: installs
# Debian's postgresql if absent, starts its cluster, sets the role's password, and (re)creates the
# configuration and performance databases from src/main/resources/db/{config,perf}/*.sql, loaded in
# name order. Re-running drops both databases and creates them again. Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."
SQL_DIR=$PWD/src/main/resources/db

# The program's own names (collector.CommandLine): database realstore, user postgres.
DB_USER=postgres
DB_PASSWORD=PASSWORD_PLACEHOLDER
CONFIG_DB=realstore
PERF_DB=realstore_perf

if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi

read -r ver name port status < <(pg_lsclusters -h | awk '{print $1, $2, $3, $4; exit}') || true
if [ -z "${ver:-}" ]; then
  ver=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
  name=main
  pg_createcluster "$ver" "$name"
  port=$(pg_lsclusters -h | awk '{print $3; exit}')
  status=down
fi
if [ "$status" != online ]; then
  pg_ctlcluster "$ver" "$name" start
fi

export PGPORT=$port PGOPTIONS='-c client_min_messages=warning'
psql_as_postgres() {
  (cd / && runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 "$@")
}

psql_as_postgres -d postgres <<SQL
DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '$DB_USER') THEN
    CREATE ROLE $DB_USER LOGIN;
  END IF;
END \$\$;
ALTER ROLE $DB_USER WITH LOGIN PASSWORD '$DB_PASSWORD';
DROP DATABASE IF EXISTS $CONFIG_DB WITH (FORCE);
DROP DATABASE IF EXISTS $PERF_DB WITH (FORCE);
CREATE DATABASE $CONFIG_DB OWNER $DB_USER;
CREATE DATABASE $PERF_DB OWNER $DB_USER;
SQL

load() {
  local db=$1 dir=$2 f
  for f in $(ls "$dir"/*.sql 2>/dev/null | sort); do
    echo "setup-db: loading $f into $db"
    PGPASSWORD=$DB_PASSWORD psql -X -q -v ON_ERROR_STOP=1 -h localhost -U "$DB_USER" -d "$db" -f "$f"
  done
}
load "$CONFIG_DB" "$SQL_DIR/config"
load "$PERF_DB" "$SQL_DIR/perf"
echo "setup-db: jdbc:postgresql://localhost:$port/$CONFIG_DB and jdbc:postgresql://localhost:$port/$PERF_DB, user $DB_USER"
