#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setIpmiConfiguration.py: records the IPMI LAN settings (--username, --password, --ipa, --ipb, --netmask, --gateway, --vlanid), one a line.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
out=
while [ $# -gt 0 ]; do
  case "$1" in
    --isprimary) shift ;;
    --*) out="$out$1 $2
"; shift 2 ;;
    *) echo "unexpected argument: $1" >&2; exit 2 ;;
  esac
done
printf '%s' "$out" > "$S/ipmi"
