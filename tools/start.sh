#!/usr/bin/env bash
# Starts the backend stand-in with a seed file and runs the device launcher with a script file:
#   tools/start.sh stubs/seed.json stubs/example-script.txt
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -q test -Dapp.origin=http://127.0.0.1:18080 -Dtest=DeviceLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlauncher.seed="${1:-stubs/seed.json}" -Dlauncher.script="${2:-stubs/example-script.txt}"
