#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/restartCimserver.py: records that the OS CIM server (the
# SMI-S provider of the Hyper-V integration) is started again; no CIM server runs here.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date +%s > "$S/cimserver-restarted"
