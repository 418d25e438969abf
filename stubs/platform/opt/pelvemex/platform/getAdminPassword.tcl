#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/getAdminPassword.tcl: prints the crypted admin password that setAdminPassword.tcl kept.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
cat "$S/admin-password"
