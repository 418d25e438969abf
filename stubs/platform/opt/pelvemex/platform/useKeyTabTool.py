#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/useKeyTabTool.py: -v -t FILE prints the machine password that FILE (a secrets file, here plain text) holds; other calls (service principal names, keytabs, Kerberos tickets) are recorded, one a line, as there is no directory server to ask.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
if [ "$1" = -v ] && [ "$2" = -t ]; then exec cat "$3"; fi
echo "$*" >> "$S/keytab-requests"
