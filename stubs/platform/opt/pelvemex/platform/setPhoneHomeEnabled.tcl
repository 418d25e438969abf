#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setPhoneHomeEnabled.tcl: records whether phone-home is on.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
echo "$1" > "$S/phonehome-enabled"
