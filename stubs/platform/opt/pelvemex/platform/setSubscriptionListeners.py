#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/setSubscriptionListeners.py: records that the CIM server's
# indication subscriptions are set again after its restart; no CIM server runs here.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
date +%s > "$S/cimserver-subscriptions"
