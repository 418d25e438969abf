#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/createSupportBundle.py: copies the stand-in's state folder (the settings recorded) into the bundle folder.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
mkdir -p "$1/platform-state" && cp -p "$S"/* "$1/platform-state/"
