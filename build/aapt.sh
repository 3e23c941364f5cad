#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin wrote
# target/aars-main.txt and target/aars-test.txt (':'-separated AAR paths, Maven classpath order).
# 1. unpacks every AAR; classes.jar (+ libs/*.jar) -> target/classes (test-only AARs -> target/test-classes)
# 2. aapt v1 compiles src/main/res + all AAR res/ (first -S wins) into target/resources.ap_ and
#    writes R.java for the app, for com.parse.ui and for every library package with resources
# 3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MANIFEST | head -1)

rm -rf "$T/aars" "$T/generated-sources/r" "$T/generated-test-resources/robolectric"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/tmp" \
         "$T/generated-test-resources/robolectric/com/android/tools"

IFS=: read -r -a MAIN_AARS < "$T/aars-main.txt" || true
IFS=: read -r -a ALL_AARS < "$T/aars-test.txt" || true
RES=(-S src/main/res)
PKGS=(com.parse.ui)
for aar in "${ALL_AARS[@]}"; do
  [ -n "$aar" ] || continue
  d=$T/aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  dest=$T/test-classes
  for m in "${MAIN_AARS[@]}"; do [ "$m" = "$aar" ] && dest=$T/classes; done
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  # library R class for every AAR whose R.txt is not empty
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FW" "${RES[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F "$T/resources.ap_"

cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/$MANIFEST
android_custom_package=$APP_PKG
PROPS
