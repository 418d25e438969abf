#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setDatastoreNetworkAddress.py: records the settings of one interface (--interface admin|data|repl), one option a line.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
iface=; host=; out=
while [ $# -gt 0 ]; do
  case "$1" in
    --interface) iface=$2; shift 2 ;;
    --hostname) host=$2; out="$out$1 $2
"; shift 2 ;;
    --*) if [ $# -gt 1 ] && [ "${2#--}" = "$2" ]; then out="$out$1 $2
"; shift 2; else out="$out$1
"; shift; fi ;;
    *) echo "unexpected argument: $1" >&2; exit 2 ;;
  esac
done
[ -n "$iface" ] || { echo "--interface is required" >&2; exit 2; }
printf '%s' "$out" > "$S/network-$iface"
[ -z "$host" ] || echo "$host" > "$S/hostname"
