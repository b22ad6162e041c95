#!/bin/sh
# Stops the stand-in backend started by start.sh, by the pid in server.pid only.
cd "$(dirname "$0")"
[ -f server.pid ] || { echo "stand-in server not running"; exit 0; }
PID=$(cat server.pid)
if grep -q Server.java "/proc/$PID/cmdline" 2>/dev/null; then
  kill "$PID"
  while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done
fi
rm -f server.pid
