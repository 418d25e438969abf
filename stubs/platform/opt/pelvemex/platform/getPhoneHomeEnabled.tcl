#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/getPhoneHomeEnabled.tcl: prints whether phone-home is on (false until set).
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
cat "$S/phonehome-enabled" 2>/dev/null || echo false
