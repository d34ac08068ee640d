#!/usr/bin/env bash
# Builds from a clean checkout and runs the tests against the backend stand-in on this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v apksigner >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res apksigner
fi
exec mvn -B test -Dapp.origin=http://127.0.0.1:18080 "$@"
