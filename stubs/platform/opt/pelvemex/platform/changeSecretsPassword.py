#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/changeSecretsPassword.py: writes the new machine password, from the file given, into samba/private/secrets.tdb.new in the sync folder (plain text here), where useKeyTabTool.py -v reads it back.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
F=/var/pgsql/sync-dir/samba/private/secrets.tdb.new
mkdir -p "${F%/*}" && (umask 077 && cat "$1" > "$F")
rc=$?
rm -f -- "$1"
exit $rc
