#!/usr/bin/env bash
# Unpacks each fetched library (target/libs/dl/<group>-<artifact>.aar|jar) into target/libs/<group>-<artifact>/:
# classes.jar, and for AARs AndroidManifest.xml, R.txt and res/. Debian's aapt (Android 10) cannot read two
# things in the libraries' resources, so the copies are mended: `<id name="x"/>` becomes
# `<item name="x" type="id"/>`, and the android:lStar attribute (API 31) is dropped.
set -euo pipefail
libs=$1
cd "$libs"
for f in dl/*; do
  name=$(basename "${f%.*}")
  case "$f" in
    *kotlin-compose-compiler-plugin-embeddable.jar) cp "$f" compose-plugin.jar; continue ;;
  esac
  rm -rf "$name"; mkdir -p "$name"
  if [[ "$f" == *.aar ]]; then
    (cd "$name" && unzip -q -o "../$f" 'classes.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' 2>/dev/null || true)
    [ -f "$name/classes.jar" ] || (cd "$name" && jar cf classes.jar -C /dev/null . 2>/dev/null || zip -q classes.jar -r . -i nothing || true)
  else
    cp "$f" "$name/classes.jar"
  fi
  if [ -d "$name/res" ]; then
    find "$name/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"/d' -e '/<attr format="float" name="android:lStar"/d'
  fi
done
