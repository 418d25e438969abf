#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setConsoleOobStates.py: records the console out-of-box flags.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
echo "$@" > "$S/console-oob"
