#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/moveFile.tcl: moves a file.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
mv -f -- "$1" "$2"
