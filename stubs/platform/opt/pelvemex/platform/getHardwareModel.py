#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/getHardwareModel.py: prints the hardware model that the stand-in keeps.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
cat "$S/hardware-model"
