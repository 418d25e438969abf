#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/startSnmp.py: records that the OS SNMP service is started.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
echo started > "$S/snmp"
