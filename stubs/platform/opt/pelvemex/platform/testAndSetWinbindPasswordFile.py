#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/testAndSetWinbindPasswordFile.py: the password file of a winbind password change (samba/password-update.tmp in the sync folder) is set from the file given when it is absent; prints the password that it holds and fails when it was already set.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
F=/var/pgsql/sync-dir/samba/password-update.tmp
if [ -e "$F" ]; then rc=1; else mkdir -p "${F%/*}" && (umask 077 && cat "$1" > "$F") || exit 2; rc=0; fi
rm -f -- "$1"
cat "$F"
exit $rc
