#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/cleanStagingDirectory.py: records the request; the stand-ins leave nothing of their own in the report staging folder.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date -u +%FT%TZ > "$S/tps-staging-cleaned"
