#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/stopSnmp.py: records that the OS SNMP service is stopped.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
echo stopped > "$S/snmp"
