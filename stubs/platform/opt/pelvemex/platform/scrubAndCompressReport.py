#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/scrubAndCompressReport.py: --source DIR --dest FILE, packs DIR as compressReport.tcl does; the appliance's scrub rules are not known here, so nothing is taken out.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
src=; dest=
while [ $# -gt 1 ]; do
  case "$1" in --source) src=$2 ;; --dest) dest=$2 ;; *) echo "unexpected argument: $1" >&2; exit 2 ;; esac
  shift 2
done
[ -n "$src" ] && [ -n "$dest" ] || { echo "usage: $0 --source DIR --dest FILE" >&2; exit 2; }
exec "$(dirname "$0")/compressReport.tcl" "$src" "$dest"
