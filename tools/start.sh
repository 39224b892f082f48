#!/usr/bin/env bash
# The start command: bash tools/start.sh [ACTIVITY] [STEPS] [HOSTS]
#   ACTIVITY  an activity to start by name, e.g. .PingActivity (empty: the launcher activity)
#   STEPS     what the user does, e.g. "click:jammingButton;wait:5000" (see tools/start/StartApp.kt)
#   HOSTS     which stubs/hosts* file points the host names (default: hosts)
#   ...       further settings for the stand-ins, e.g. -Dstubs.update=update-newer.json
cd "$(dirname "$0")/.." || exit 1
exec mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.activity="${1:-}" -Dstart.steps="${2:-}" -Dstart.hosts="${3:-hosts}" "${@:4}"
