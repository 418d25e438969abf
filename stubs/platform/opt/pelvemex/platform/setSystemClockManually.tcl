#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setSystemClockManually.tcl: records the clock setting asked for (year month day time); the host clock is left alone.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
echo "$@" > "$S/clock"
