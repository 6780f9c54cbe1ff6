#!/usr/bin/env bash
# Puts the AAR dependencies on the class path and makes the R classes (see README):
# unzips each AAR's classes into target/classes (test AARs into target/test-classes),
# runs Debian's aapt over the app's and the AARs' resources, writes BuildConfig and Robolectric's
# test_config.properties.
set -euo pipefail
T=${1:-target}
ROOT=$(pwd)
mkdir -p "$T"; T=$(cd "$T" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
U=$T/aar-unpacked
mkdir -p "$T/classes" "$T/test-classes" "$U"
if [ ! -f "$T/.aar-stamp" ] || [ pom.xml -nt "$T/.aar-stamp" ]; then
  rm -rf "$U"; mkdir -p "$U"
  for aar in "$T"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dest="$T/classes"
    [ -f "$T/aars/main/$name.aar" ] || dest="$T/test-classes"
    d="$U/$name"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'; done
    [ -f "$T/aars/main/$name.aar" ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor android:lStar (API 31).
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
        -e 's#[[:space:]]android:lStar="[^"]*"##g' {} +
    fi
  done
  touch "$T/.aar-stamp"
fi
RES=(-S src/main/res); PKGS=()
for d in "$U"/*/; do
  name=$(basename "$d")
  [ -f "$T/aars/main/$name.aar" ] || continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
mkdir -p "$T/generated-sources/r" src/main/assets
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/app.ap_"
# androidx.core reads ColorStateListItem_android_lStar: the index of ColorStateListItem_lStar.
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' {} +
# BuildConfig.DEBUG, as an Android build makes it: a release build unless Maven runs with -Dapp.debug=true.
printf 'package com.lorsario.cobrosnative1;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = %s;\n}\n' \
  "${2:-false}" > "$T/generated-sources/r/com/lorsario/cobrosnative1/BuildConfig.java"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$T/app.ap_
android_custom_package=com.lorsario.cobrosnative1
CFG
