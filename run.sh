#!/bin/sh
# One command on a clean checkout (Debian, aarch64 or x86_64, root): installs Debian's aapt, its
# framework-res.apk and unzip if missing, then generates R + resources, compiles Kotlin/Java and
# runs the Robolectric tests. Everything else comes from Maven Central through mvn.
set -eu
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip
fi
exec mvn -B clean test "$@"
