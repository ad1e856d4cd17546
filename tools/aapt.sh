#!/usr/bin/env bash
# AAR + Android resource step of the Maven build (no Gradle, no Android SDK).
# Run by exec-maven-plugin in generate-sources:  bash tools/aapt.sh <basedir> <build dir>
# maven-dependency-plugin:copy-dependencies has just put the .aar files into
#   <build dir>/aar/main/  (compile scope)   and   <build dir>/aar/test/  (test-only, e.g. androidx.test:monitor)
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$OUT/generated-sources/aapt

# 1) unzip every AAR to aar/<scope>/<name>/ and its classes.jar (+ libs/*.jar) into
#    target/classes (main) or target/test-classes (test). The .aar copies are deleted
#    afterwards so that a changed dependency set never leaves a stale AAR behind.
for scope in main test; do
  dest=$OUT/classes
  [ "$scope" = test ] && dest=$OUT/test-classes
  dir=$OUT/aar/$scope
  mkdir -p "$dest" "$dir"
  find "$dir" -mindepth 1 -maxdepth 1 -type d -exec rm -rf {} +
  for aar in "$dir"/*.aar; do
    [ -f "$aar" ] || continue
    lib=${aar%.aar}
    unzip -qo "$aar" -d "$lib"
    rm -f "$aar"
    for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
  done
done

# 2) aapt v1: app res first (it wins), then each AAR's res as an overlay (--auto-add-overlay);
#    R.java for the app package plus, via --extra-packages, for every AAR package that has an R.txt
res=()
pkgs=()
for lib in "$OUT"/aar/main/*/; do
  if [ -d "$lib"res ] && [ -n "$(ls -A "$lib"res)" ]; then res+=(-S "$lib"res); fi
  if [ -s "$lib"R.txt ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib"AndroidManifest.xml | head -n1)")
  fi
done
assets=()
if [ -d "$BASE"/src/main/assets ]; then assets=(-A "$BASE"/src/main/assets); fi
rm -rf "$GEN"
mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$BASE"/src/main/AndroidManifest.xml \
  -S "$BASE"/src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$OUT"/resources.ap_

# 3) tell Robolectric where the binary resources are (keys read by
#    org.robolectric.internal.DefaultManifestFactory in 4.18.1)
mkdir -p "$OUT"/test-classes/com/android/tools
cat > "$OUT"/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
PROPS
java "$BASE"/tools/SwapTypeIds.java "$OUT"/resources.ap_ 01 02 "$GEN"
