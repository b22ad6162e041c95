#!/bin/sh
# Runs a command with the stand-in backend up: start.sh, the command, then stop.sh (by its own pid).
here="$(cd "$(dirname "$0")" && pwd)"
"$here/start.sh" || exit 1
trap '"$here/stop.sh"' EXIT INT TERM
"$@"
