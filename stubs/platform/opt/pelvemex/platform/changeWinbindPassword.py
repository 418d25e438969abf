#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/changeWinbindPassword.py: records the change of the machine account password; with no directory server there is no domain controller to tell.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date -u +%FT%TZ > "$S/winbind-password-changed"
