#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/createPhoneHome.py: writes the appliance identity that the stand-in keeps into the report folder.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
mkdir -p "$1" && for f in hardware-model product-serial chassis-serial sysvers; do echo "$f: $(cat "$S/$f")"; done > "$1/platform.txt"
