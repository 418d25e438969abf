#!/bin/bash
# Puts the stand-ins of the appliance's OS scripts (stubs/platform/<path>) at <path>, where
# platform.Platform runs them, as symlinks, and seeds the state folder that they keep: the
# appliance's identity (hardware model, serial numbers from this machine's id, the program's version),
# and writes /etc/sysconfig/pelvemex/upgrade_info and Tomcat's catalina.properties (with its template)
# as the appliance's installer does for a fresh install.
# Platform runs most scripts through "sudo -n", and its ping test runs ping, so sudo and ping
# (Debian's iputils-ping) are installed when absent. Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."
STATE=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}

missing=
command -v sudo >/dev/null || missing="$missing sudo"
command -v ping >/dev/null || missing="$missing iputils-ping"
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

(cd stubs/platform && find . -type f) | while read -r f; do
  dest=${f#.}
  mkdir -p "$(dirname "$dest")"
  ln -sfn "$PWD/stubs/platform$dest" "$dest"
done

mkdir -p "$STATE"
seed() { [ -s "$STATE/$1" ] || echo "$2" > "$STATE/$1"; }
id=$(cat /etc/machine-id 2>/dev/null || hostname | md5sum)
seed hardware-model local
seed product-serial "PX${id:0:10}"
seed chassis-serial "CH${id:10:10}"
seed sysvers "$(sed -n 's:^  <version>\(.*\)</version>$:\1:p' pom.xml | head -n 1)"
# No earlier version to upgrade from: stored hypervisor-manager passwords are encrypted from the start.
if [ ! -s /etc/sysconfig/pelvemex/upgrade_info ]; then
  mkdir -p /etc/sysconfig/pelvemex
  echo "UPGRADE_FROM_VERSION='0.0.0.0'" > /etc/sysconfig/pelvemex/upgrade_info
fi
# The HTTPS protocols in effect and their default (Platform.getCurrent/DefaultSecureProtocols): the code's
# supported list (pelvemex.server.https.protocols), comma-separated as the start's check compares them.
for f in /opt/pelvemex/tomcat/conf/catalina.properties /opt/pelvemex/tomcat/conf/catalina.properties.template; do
  if [ ! -s "$f" ]; then
    mkdir -p "$(dirname "$f")"
    echo "pelvemex.https.protocols=TLSv1.1,TLSv1.2,SSLv2Hello" > "$f"
  fi
done
echo "install-stubs: OS script stand-ins installed, state in $STATE"
