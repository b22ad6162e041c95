#!/bin/sh
# Stops the stand-in backend started by start.sh, by the pid in tls.pid ($STUB_TLS.pid) only.
cd "$(dirname "$0")"
PIDF=${STUB_TLS:-tls}.pid
[ -f "$PIDF" ] || { echo "stand-in server not running"; exit 0; }
PID=$(cat "$PIDF")
if grep -q Server.java "/proc/$PID/cmdline" 2>/dev/null; then
  kill "$PID"
  while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done
fi
rm -f "$PIDF"
