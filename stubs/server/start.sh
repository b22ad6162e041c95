#!/bin/sh
# Starts the stand-in backend (Server.java) on https://127.0.0.1:443 (or $STUB_IP) for every host the app calls.
# Makes a fresh certificate (all hosts as SAN), the trust store and the JVM hosts file in tls/,
# then waits until the server prints LISTENING. Its pid goes to tls.pid (stop.sh uses it).
# STUB_IP (default 127.0.0.1) and STUB_TLS (default tls) let several servers run side by side on
# loopback addresses, each with its own folder and pid file: mvn ... -Dstub.dir=stubs/server/$STUB_TLS.
set -e
cd "$(dirname "$0")"
D=${STUB_TLS:-tls}
IP=${STUB_IP:-127.0.0.1}
PIDF=$D.pid
LOG=$D.log
# The app's fixed hosts plus the agents' website_url hosts from the seed.
HOSTS="api.travel-portal.example app.example api.example mobile.bookingsystem.example www.agencyportal.example
crm.agencyportal.example portal.example www.portal.example app.portal.example
$(sed -n 's/.*"website_url": *"\([^"]*\)".*/\1/p' seed.json | sort -u)"
HOSTS=$(echo $HOSTS)

if [ -f "$PIDF" ] && kill -0 "$(cat "$PIDF")" 2>/dev/null; then
  echo "stand-in server already running (pid $(cat "$PIDF"))" >&2
  exit 1
fi

rm -rf "$D"
mkdir -p "$D"
SAN=$(for h in $HOSTS localhost; do printf 'dns:%s,' "$h"; done)ip:$IP
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=app.example" -ext "SAN=$SAN" \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt 2>/dev/null
keytool -exportcert -alias stub -keystore "$D/server.p12" -storepass changeit -rfc -file "$D/server.crt" 2>/dev/null
keytool -importcert -alias stub -file "$D/server.crt" -keystore "$D/truststore.p12" -storetype PKCS12 \
  -storepass changeit -noprompt 2>/dev/null
echo "$IP $HOSTS localhost $(hostname)" > "$D/hosts"

( exec java Server.java "$D/server.p12" 443 changeit seed.json "$IP" > "$LOG" 2>&1 ) &
echo $! > "$PIDF"
for i in $(seq 1 200); do
  grep -q LISTENING "$LOG" && { head -1 "$LOG"; exit 0; }
  kill -0 "$(cat "$PIDF")" 2>/dev/null || break
  sleep 0.1
done
echo "stand-in server did not start:" >&2
cat "$LOG" >&2
exit 1
