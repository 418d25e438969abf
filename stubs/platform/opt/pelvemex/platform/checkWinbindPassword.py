#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/checkWinbindPassword.py: records the check; with no directory server the trust secret cannot be checked, which the appliance's script reports without failing.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date -u +%FT%TZ > "$S/winbind-password-checked"
echo "no domain controller to check the trust secret against"
