#!/bin/bash
# Starts the management server on this machine, in the foreground: PostgreSQL with the two databases
# (bin/setup-db.sh, only when they do not exist yet), the stand-ins of the appliance's OS scripts
# (bin/install-stubs.sh), the folders and the password-encryption secret that the server uses, then
# the war in Tomcat 9 from Maven Central (Cargo), HTTP on localhost:8080.
# Run as root. Ctrl-C stops it.
set -euo pipefail
cd "$(dirname "$0")/.."

# Start the existing PostgreSQL clusters; create the databases on the first run only.
if command -v pg_lsclusters >/dev/null; then
  pg_lsclusters -h | while read -r ver name port status rest; do
    [ "$status" = online ] || pg_ctlcluster "$ver" "$name" start
  done
fi
if ! (cd / && runuser -u postgres -- psql -X -tAc \
      "SELECT 1 FROM pg_database WHERE datname = 'realstore_perf'" 2>/dev/null) | grep -q 1; then
  bin/setup-db.sh
fi

# The stand-ins of the appliance's OS scripts, where platform.Platform runs them.
bin/install-stubs.sh

# Folders named in web.xml and the code's defaults: event and UI logs, phone-home reports, JSON-DB.
mkdir -p /var/log/pelvemex/event /var/log/pelvemex/ui \
  /var/lib/pelvemex/tps/staging /var/lib/pelvemex/tps/complete /var/lib/pelvemex/tps/archive \
  /var/pgsql/json-db /var/pgsql/sync-dir/properties

# The secret of the stored-password encryption (JceEncryption), made once for this machine.
KEY_FILE=/var/lib/pelvemex/encryption.key
if [ ! -s "$KEY_FILE" ]; then
  (umask 077 && head -c 32 /dev/urandom | base64 > "$KEY_FILE")
fi

exec mvn -B package cargo:run -DskipTests \
  -Dpelvemex.password.encryption.key="$(cat "$KEY_FILE")"
