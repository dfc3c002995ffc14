#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt and framework-res.apk), then runs Maven.
#   bash build.sh test    builds and runs the tests
#   bash build.sh start   opens MainActivity under Robolectric with the stand-ins
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt2 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
case "${1:-test}" in
  test) mvn -B test ;;
  start) mvn -B test -Pstart ;;
  *) echo "usage: bash build.sh [test|start]" >&2; exit 2 ;;
esac
