#!/usr/bin/env bash
# Unpacks the AARs in target/aar, puts their classes in target/classes, then links the app's res,
# Capacitor's res and every AAR's res with Debian's aapt into target/resources.ap_ (read by
# Robolectric) and writes the libraries' R classes to target/r.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
args=() pkgs=()
for a in target/aar/*.aar; do
  d=${a%.aar}
  unzip -oq "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -oq "$j" -d target/classes
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt 1 takes no <id name=.../> and its framework-res.apk (API 29) has no android:attr/lStar.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|' {} +
  args+=(-S "$d/res")
done
rm -rf target/classes/module-info.class target/classes/META-INF/versions
mkdir -p target/r
IFS=: extra="${pkgs[*]}"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${args[@]}" \
  -A src/main/assets -A "$cap/assets" \
  -F target/resources.ap_ -J target/r --custom-package com.getcapacitor.android --extra-packages "$extra"
