#!/usr/bin/env bash
# Starts the backend stand-in with a seed file and runs the device launcher with a script file:
#   tools/start.sh stubs/seed.json stubs/example-script.txt
set -euo pipefail
cd "$(dirname "$0")/.."
# Through tools/test.sh, which also installs aapt and the framework resources on a new machine.
exec tools/test.sh -q -Dtest=DeviceLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlauncher.seed="${1:-stubs/seed.json}" -Dlauncher.script="${2:-stubs/example-script.txt}"
