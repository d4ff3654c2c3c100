#!/usr/bin/env bash
# Makes R.java and the resource APK from src/main/res and the unpacked AARs' res with Debian's aapt,
# and tells Robolectric where they are (com/android/tools/test_config.properties on the test class path).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
target=$base/target
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*/; do
  if [ -d "$aar/res" ] && [ -s "$aar/R.txt" ]; then
    # aapt (v1) reads ids as <item type="id">, not as the <id> tag that some AARs use
    sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' "$aar"/res/values/*.xml
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/generated-sources/r" "$target/generated-test-resources/robolectric/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.pelnobex.campusm.bigskyu
PROPS
