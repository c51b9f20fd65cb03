#!/bin/sh
# Part of the server stand-in: makes its certificate (one name for each host the app's code names),
# the trust store the test and launcher JVMs use, and the hosts file that points those hosts at this machine
# (at 127.0.0.1, or the loopback address given as the second argument).
set -e
out="$1"
address="${2:-127.0.0.1}"
hosts="localhost www.app.example www.service.example www.sample-app.example www.feed-service.example
 www.app-host.example www.photo-api.example viewer.example www.viewer.example www.media-app.example
 www.photoapp.example www.photo-service.example www.media.example www.gallery-host.example gallery-host.example
 www.photo-app.example staging.app.example staging.api.example logs.example feed.example app.example
 api.host.example viewer.host.example share.example sample-app.example media.service.example
 analytics.example"
mkdir -p "$out"
: > "$out/hosts"
for h in $hosts; do echo "$address $h" >> "$out/hosts"; done
# A certificate made for another list of hosts is made again.
[ -f "$out/trust.p12" ] && [ "$(cat "$out/names" 2>/dev/null)" = "$hosts" ] && exit 0
san=""
for h in $hosts; do san="$san,dns:$h"; done
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.pem"
keytool -genkeypair -alias srv -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore "$out/server.p12" -storepass changeit -keypass changeit -dname CN=www.app.example \
  -ext "SAN=ip:127.0.0.1${san}" >/dev/null 2>&1
keytool -exportcert -rfc -alias srv -keystore "$out/server.p12" -storepass changeit -file "$out/server.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias srv -file "$out/server.pem" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "$hosts" > "$out/names"
