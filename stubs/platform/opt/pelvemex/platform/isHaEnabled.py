#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/isHaEnabled.py: this stand-in appliance has one controller, so HA is off.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
echo false
