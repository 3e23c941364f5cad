#!/usr/bin/env bash
# Starts the app: the Parse Server (if it is not up yet), then the manifest's launcher activity
# under Robolectric (src/test/java/.../StartApp.java); prints the screen's texts and writes
# target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
if ! curl -fsS -o /dev/null http://127.0.0.1:1337/parse/health 2>/dev/null; then
  bash parse-server/parse-server.sh start
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
