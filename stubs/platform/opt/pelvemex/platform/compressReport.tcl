#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/compressReport.tcl: packs a staged report folder (first argument) into the zip file named by the second, the folder as its top entry, with the JDK's jar tool.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
rm -f "$2" && jar -c -M -f "$2" -C "$(dirname "$1")" "$(basename "$1")" && echo "$2" >> "$S/tps-reports"
