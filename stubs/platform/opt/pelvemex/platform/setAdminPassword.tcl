#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setAdminPassword.tcl: keeps the crypted admin password, the first line of the file it is given (-nopasswd: none).
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
if [ "$1" = -nopasswd ]; then rm -f "$S/admin-password"; else head -n 1 "$1" > "$S/admin-password"; fi
