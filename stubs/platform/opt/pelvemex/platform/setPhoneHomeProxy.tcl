#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setPhoneHomeProxy.tcl: records the phone-home proxy as host:port.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
echo "$1:$2" > "$S/phonehome-proxy"
