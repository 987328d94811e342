#!/usr/bin/env bash
# Builds the app and runs all tests: installs Debian's aapt and framework resources if missing,
# prepares AAR classes, resources and R classes (tools/prepare.py), then runs Maven.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
python3 tools/prepare.py
mvn -B test "$@"
