#!/usr/bin/env bash
# Makes R.java for the app and for each library package whose R.txt is not empty, and the resource package
# (target/resources.ap_) that Robolectric loads, with Debian's aapt; writes com.milador.questu.BuildConfig.
# Usage: aapt.sh <project dir> <API service root URL>
set -euo pipefail
cd "$1"
gen=target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen/com/milador/questu"
args=(); pkgs=()
for lib in target/libs/*/; do
  [ -d "$lib/res" ] && args+=(-S "$lib/res")
  if [ -s "$lib/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
  --extra-packages "$extra"
cat > "$gen/com/milador/questu/BuildConfig.java" <<JAVA
package com.milador.questu;

public final class BuildConfig {
    public static final String API_SERVICE_ROOT_URL = "$2";
}
JAVA
