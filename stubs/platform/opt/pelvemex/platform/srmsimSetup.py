#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/srmsimSetup.py: -m makes the mount point /pelvemex of the local hypervisor simulator (no NFS share here, a plain folder); "-s DS" "-v N" and -r, the simulated VMs of a datastore, are recorded, one request a line.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
if [ "$1" = -m ]; then mkdir -p /pelvemex || exit 1; fi
echo "$*" >> "$S/srmsim-requests"
