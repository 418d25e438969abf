#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setReplPort.py: records the replication (--port) or sync replication (--syncreplport) port.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
case "$1" in
  --port) echo "$2" > "$S/repl-port" ;;
  --syncreplport) echo "$2" > "$S/syncrepl-port" ;;
  *) echo "usage: $0 --port N | --syncreplport N" >&2; exit 2 ;;
esac
