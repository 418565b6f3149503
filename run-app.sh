#!/usr/bin/env bash
# Starts the app here: the relay stand-in on 127.0.0.1, then MainActivity under Robolectric (the
# host) with the relay settings pointed at it. Leaves a screenshot of each tab in target/screens
# and prints each tab's text.
set -euo pipefail
cd "$(dirname "$0")"
port=${RELAY_PORT:-8787}
relay=target/relay
mvn -B -q -DskipTests test-compile
mkdir -p "$relay"
# The relay serves the current build, with the packaged app as its APK and that file's SHA-256.
cp target/resources.ap_ "$relay/letzi-digitizer-debug.apk"
sha=$(sha256sum "$relay/letzi-digitizer-debug.apk" | cut -d' ' -f1)
cat > "$relay/releases.json" <<JSON
{"releases":[{"build":4,"version":"2026.10.18.4","title":"Letzi Digitizer Build 4",
  "apkUrl":"http://127.0.0.1:$port/letzi-digitizer-debug.apk","apkSha256":"$sha"}]}
JSON
java stubs/RelayStub.java "$port" "$relay" &
relay_pid=$!
trap 'kill $relay_pid' EXIT
mvn -B -q surefire:test -Dtest=AppRun -Drelay.url="http://127.0.0.1:$port/api/jobs"
