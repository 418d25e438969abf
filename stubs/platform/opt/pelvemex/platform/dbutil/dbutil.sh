#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/dbutil/dbutil.sh: asks the local PostgreSQL (the program's databases, as bin/setup-db.sh makes them) for its version.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
DB=realstore
case "$1" in
  version) ;;
  version-perf) DB=realstore_perf ;;
  *) echo "$0: $1 is not supported by this stand-in" >&2; exit 2 ;;
esac
PGPASSWORD=${PGPASSWORD:-PASSWORD_PLACEHOLDER} exec psql -X -A -t -h localhost -U postgres -d "$DB" -c 'SHOW server_version'
