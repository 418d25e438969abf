#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setNtpServers.py: records the NTP servers, one a line.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
for a in "$@"; do [ "$a" = --isprimary ] || echo "$a"; done > "$S/ntp-servers"
