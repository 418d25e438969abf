#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/restartWinbind.py: records the time of the last winbind restart; there is no winbind service here.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date -u +%FT%TZ > "$S/winbind-restarted"
