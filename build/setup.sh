#!/bin/sh
# Installs the build's non-Maven tools: Debian's aapt, the framework resources it links against,
# and unzip (run once before mvn; needs root).
set -e
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi
