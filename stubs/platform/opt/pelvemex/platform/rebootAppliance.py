#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/rebootAppliance.py: records the reboot request; the host is not rebooted.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date -u +%FT%TZ > "$S/reboot-requested"
