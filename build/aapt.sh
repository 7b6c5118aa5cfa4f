#!/usr/bin/env bash
# aapt.sh BASEDIR TARGET AAR_LIBS
# Compiles src/main/res (+ the AARs' res, as overlays), src/main/assets and src/main/AndroidManifest.xml with Debian's aapt into
# TARGET/android/resources.ap_, writes R.java for each library package (not the app's: its R.java is committed,
# its ids pinned by res/values/public.xml) to TARGET/generated-sources/aapt-r, and writes Robolectric's
# build-system properties to TARGET/generated-test-resources/android/com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
base=$1 target=$2 libs=$3
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
out=$target/android gen=$target/android/gen rsrc=$target/generated-sources/aapt-r
cfg=$target/generated-test-resources/android/com/android/tools
rm -rf "$gen" "$rsrc"; mkdir -p "$out" "$gen" "$rsrc" "$cfg" "$target/tmp"   # tmp: java.io.tmpdir of the test JVM
manifest=$base/src/main/AndroidManifest.xml
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

overlays=() extra=()
for d in "$libs"/*/; do
  [ -n "$(find "$d" -path '*/res/*' -type f -print -quit)" ] && overlays+=(-S "${d}res")
  if [ -s "${d}R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    # a package whose R.java is committed keeps it
    [ -f "$base/src/main/java/${p//.//}/R.java" ] || extra+=("$p")
  fi
done
extra_csv=$(IFS=:; echo "${extra[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -S "$base/src/main/res" "${overlays[@]}" -A "$base/src/main/assets" \
  -I "$framework" \
  ${extra_csv:+--extra-packages "$extra_csv"} \
  -J "$gen" -F "$out/resources.ap_"

# keep library R classes only; the app's own R is the committed one
for p in "${extra[@]}"; do
  mkdir -p "$rsrc/${p//.//}" && cp "$gen/${p//.//}/R.java" "$rsrc/${p//.//}/R.java"
done
cat > "$cfg/test_config.properties" <<EOP
android_resource_apk=$out/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$pkg
EOP
echo "aapt: $out/resources.ap_ ($(stat -c %s "$out/resources.ap_") bytes), package $pkg, $(( ${#overlays[@]} / 2 )) library res dirs, R for ${#extra[@]} lib packages"
