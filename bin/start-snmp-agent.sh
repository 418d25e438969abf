#!/bin/bash
# Starts the SNMP agent (com.pelvemex.snmp.SnmpAgentApplication) on this machine, in the foreground:
# PostgreSQL with the two databases (bin/setup-db.sh, only when they do not exist yet), the
# stand-ins of the appliance's OS scripts (bin/install-stubs.sh), the classes and the dependency
# class path (built when absent), the folders that its settings file names, then the agent with
# that file (SNMP_AGENT_CONF, default src/main/resources/snmp/snmp_agent.properties): SNMPv3 on
# UDP localhost:16100, Thrift on 9094. Run as root. Ctrl-C stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
CONF=${SNMP_AGENT_CONF:-$PWD/src/main/resources/snmp/snmp_agent.properties}
CP_FILE=target/snmp-agent.classpath

if command -v pg_lsclusters >/dev/null; then
  pg_lsclusters -h | while read -r ver name port status rest; do
    [ "$status" = online ] || pg_ctlcluster "$ver" "$name" start
  done
fi
if ! (cd / && runuser -u postgres -- psql -X -tAc \
      "SELECT 1 FROM pg_database WHERE datname = 'realstore_perf'" 2>/dev/null) | grep -q 1; then
  bin/setup-db.sh
fi
bin/install-stubs.sh

if [ ! -f target/classes/com/pelvemex/snmp/SnmpAgentApplication.class ] || [ ! -s "$CP_FILE" ]; then
  mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$CP_FILE"
fi

setting() {
  sed -n "s/^$1=//p" "$CONF" | tail -n 1
}
JNDI_DIR=$(setting java.naming.provider.url | sed 's#^file://##')
EVENT_LOG=$(setting log.file.path)
# The file-system JNDI context binds the jdbc/... names into its folder jdbc.
mkdir -p "$JNDI_DIR/jdbc" "$(dirname "$EVENT_LOG")" "$(setting persist.root)" "$(setting persist.syncdir)"
touch "$EVENT_LOG"

# The secret of the stored-password encryption (JceEncryption), the same as the management
# server's (bin/start-server.sh), which stores the SNMP users' passwords encrypted.
KEY_FILE=/var/lib/pelvemex/encryption.key
if [ ! -s "$KEY_FILE" ]; then
  mkdir -p "$(dirname "$KEY_FILE")"
  (umask 077 && head -c 32 /dev/urandom | base64 > "$KEY_FILE")
fi

# main logs to the console itself (BasicConfigurator): the management server's log4j.properties stays unread.
exec java -cp "target/classes:$(cat "$CP_FILE")" -Dsnmp.configuration="$CONF" -Dlog4j.defaultInitOverride=true \
  -Dpelvemex.password.encryption.key="$(cat "$KEY_FILE")" com.pelvemex.snmp.SnmpAgentApplication
