#!/usr/bin/env bash
# Prepares the stand-ins' run files in target/stubs: a self-signed certificate for the host names the app calls
# (the backend stand-in serves them on 127.0.0.1:443) and a trust store holding it and the JDK's own CAs, for
# the app's JVM; and the update server's files (stubs/updates) with a release APK it builds and signs with that
# certificate, in target/stubs/update-server (a test points the stand-in at it with -Dstub.updates.dir).
# Usage: stubs.sh <project dir>
set -euo pipefail
out="$1/target/stubs"
mkdir -p "$out"
if [ ! -f "$out/stub.p12" ] || [ ! -f "$out/trust.p12" ]; then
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
fi

# The release APK: a manifest only (package, versionCode, versionName and minSdk as the release document says),
# signed with the stand-in's certificate; the copy of the release document gets its size, SHA-256 and signer.
srv="$out/update-server"
rm -rf "$srv"; mkdir -p "$srv"; cp -r "$1/stubs/updates/releases" "$srv/"
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
cat > "$tmp/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.milador.questu.parent"
    android:versionCode="52" android:versionName="1.0.6">
    <uses-sdk android:minSdkVersion="26" />
    <application android:hasCode="false" />
</manifest>
XML
aapt package -f -M "$tmp/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$tmp/unsigned.apk"
apk="$srv/releases/android-52.apk"
jarsigner -storetype PKCS12 -keystore "$out/stub.p12" -storepass changeit -keypass changeit -signedjar "$apk" \
  "$tmp/unsigned.apk" stub > /dev/null
size=$(stat -c %s "$apk")
sha=$(sha256sum "$apk" | cut -d' ' -f1)
cert=$(sha256sum "$out/stub.crt" | cut -d' ' -f1)
sed -i -E -e "s/\"size\": [0-9]+/\"size\": $size/" -e "s/\"sha256\": \"[^\"]*\"/\"sha256\": \"$sha\"/" \
  -e "s/\"certificate\": \"[^\"]*\"/\"certificate\": \"$cert\"/" "$srv/releases/android-52.json"
