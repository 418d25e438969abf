#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/isReplNicInstalled.py: no separate replication NIC on this stand-in appliance.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
echo false
