#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/reloadRsyslog.py: records the time of the last rsyslog reload.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date -u +%FT%TZ > "$S/rsyslog-reloaded"
