#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/upgrade.py: no upgrade bundle is ever uploaded to this stand-in appliance.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
case "$1" in
  --info) echo '{"state":"NOFILE"}' ;;
  *) echo "no upgrade bundle" >&2; exit 1 ;;
esac
