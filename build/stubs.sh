#!/usr/bin/env bash
# Prepares the stand-ins' run files in target/stubs: a self-signed certificate for the host names the app calls
# (the backend stand-in serves them on 127.0.0.1:443) and a trust store holding it and the JDK's own CAs, for
# the app's JVM.
# Usage: stubs.sh <project dir>
set -euo pipefail
out="$1/target/stubs"
mkdir -p "$out"
[ -f "$out/stub.p12" ] && [ -f "$out/trust.p12" ] && exit 0
rm -f "$out/stub.p12" "$out/trust.p12" "$out/stub.crt"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.parent-app.example \
  -ext SAN=dns:api.parent-app.example,dns:api-cn.family-sync.example,dns:www.updates.example,dns:localhost \
  -storetype PKCS12 -keystore "$out/stub.p12" -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias stub -keystore "$out/stub.p12" -storepass changeit -file "$out/stub.crt" 2>/dev/null
cacerts="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts"
keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit -destkeystore "$out/trust.p12" \
  -deststoretype PKCS12 -deststorepass changeit > /dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$out/stub.crt" -storetype PKCS12 -keystore "$out/trust.p12" \
  -storepass changeit 2>/dev/null
