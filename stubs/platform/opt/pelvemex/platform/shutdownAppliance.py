#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/shutdownAppliance.py: records the shutdown request; the host is not shut down.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date -u +%FT%TZ > "$S/shutdown-requested"
