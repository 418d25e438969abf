#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/removeFile.py: removes a file.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
rm -f -- "$1"
