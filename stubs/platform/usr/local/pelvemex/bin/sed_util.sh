#!/bin/sh
# Stand-in for the appliance OS script /usr/local/pelvemex/bin/sed_util.sh: the disks of this stand-in appliance are not self-encrypting: -S reports it, every other request fails.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
case "$1" in
  -S) echo '{"state":"NOT_ENABLED","fips":false}' ;;
  *) echo "disk encryption is not available" >&2; exit 1 ;;
esac
