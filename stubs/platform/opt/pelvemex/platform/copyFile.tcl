#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/copyFile.tcl: copies a file.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
cp -p -- "$1" "$2"
