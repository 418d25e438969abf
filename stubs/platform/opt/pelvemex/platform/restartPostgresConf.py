#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/restartPostgresConf.py: records the restart of the configuration database (to take a new time zone); the local PostgreSQL is left running.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date -u +%FT%TZ > "$S/postgres-conf-restarted"
