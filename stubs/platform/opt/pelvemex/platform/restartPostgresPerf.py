#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/restartPostgresPerf.py: records the restart of the performance database; the local PostgreSQL is left running.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date -u +%FT%TZ > "$S/postgres-perf-restarted"
