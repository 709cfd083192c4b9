#!/usr/bin/env bash
# Starts the app (MainActivity under Robolectric) against the stand-in servers and shows the screen:
# prints its visible texts, and writes target/start-screen.png where native graphics load (x86_64).
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B -q -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
