#!/usr/bin/env bash
# Starts the app as Android does (the manifest's launcher activity, Robolectric as host), prints the visible texts
# of the screen it reaches and writes target/start-screen.png. Extra arguments go to Maven, e.g.
# -Dstart.qualifiers=television (a TV) or -Dargon.wrap=true (a wrap build).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
python3 tools/prepare.py
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
