#!/bin/bash
# Starts the stand-in of the appliance's own services (com.pelvemex.stubs.engine.EngineStub, built
# with the program from stubs/java: `mvn -B compile` first) in the background: the storage engine
# on localhost:9090, the hardware service on 50500 and the authentication daemon on 61100, the
# ports that the program's ipc.client factories use. Start it before the management server and the
# SNMP agent; bin/install-stubs.sh puts the OS script stand-ins in place. Log and pid: target/stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs
if [ -s target/stubs/engine.pid ] && kill -0 "$(cat target/stubs/engine.pid)" 2>/dev/null; then
  echo "start-stubs: already running (pid $(cat target/stubs/engine.pid))"
  exit 0
fi
[ -d target/classes/com/pelvemex/stubs/engine ] || { echo "start-stubs: run mvn -B compile first" >&2; exit 1; }
if [ ! -s target/stubs/classpath.txt ]; then
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/stubs/classpath.txt
fi
nohup java -cp "target/classes:$(cat target/stubs/classpath.txt)" com.pelvemex.stubs.engine.EngineStub \
  > target/stubs/engine.log 2>&1 &
echo $! > target/stubs/engine.pid
for port in 9090 50500 61100; do
  for _ in $(seq 100); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then continue 2; fi
    kill -0 "$(cat target/stubs/engine.pid)" 2>/dev/null || { cat target/stubs/engine.log >&2; exit 1; }
    sleep 0.2
  done
  echo "start-stubs: port $port does not answer" >&2
  exit 1
done
echo "start-stubs: engine stand-in up (pid $(cat target/stubs/engine.pid)), log target/stubs/engine.log"
