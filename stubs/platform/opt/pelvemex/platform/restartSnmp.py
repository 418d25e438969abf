#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/restartSnmp.py: records that the OS SNMP service is started again.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
echo started > "$S/snmp"
