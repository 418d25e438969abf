#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/getHostname.tcl: prints the host name set through setDatastoreNetworkAddress.py, else this machine's.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
if [ -s "$S/hostname" ]; then cat "$S/hostname"; else hostname; fi
