#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/reportPostcommit.py: records the end of a report's platform transaction ([--remote] [--failed] KEY), one a line: KEY committed|failed, local|remote.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
where=local; outcome=committed
while [ $# -gt 1 ]; do
  case "$1" in --remote) where=remote ;; --failed) outcome=failed ;; *) echo "unexpected argument: $1" >&2; exit 2 ;; esac
  shift
done
[ -n "$1" ] || { echo "usage: $0 [--remote] [--failed] KEY" >&2; exit 2; }
echo "$1 $outcome $where" >> "$S/tps-transactions"
