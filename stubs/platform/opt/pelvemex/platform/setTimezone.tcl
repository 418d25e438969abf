#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setTimezone.tcl: records the time zone file asked for; the host's zone is left alone.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
echo "$1" > "$S/timezone"
