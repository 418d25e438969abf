#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/getPhoneHomeProxy.tcl: prints the phone-home proxy that setPhoneHomeProxy.tcl recorded, or nothing.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
cat "$S/phonehome-proxy" 2>/dev/null || true
