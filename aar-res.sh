#!/bin/bash
# Run by Maven in generate-sources, after maven-dependency-plugin has copied the AARs
# to target/aar/<scope>/. For each AAR:
#   - its classes.jar is unpacked into target/classes (compile scope) or
#     target/test-classes (test scope), so they are on the compile / test class path;
#   - its res/ is handed to aapt after the app's own res (compile scope only).
# aapt writes R.java for the app package and for every AAR package that has resources
# into target/generated-sources/r, and the packaged resources into target/resources.ap_.
# Finally Robolectric's com/android/tools/test_config.properties points at both.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
t=${1:-$base/target}
app_pkg=com.partytonight
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res_args=()
packages=()
for scope_dir in "$t"/aar/*/; do
  scope=$(basename "$scope_dir")
  if [ "$scope" = test ]; then dest=$t/test-classes; else dest=$t/classes; fi
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$dest"; fi
    if [ "$scope" != test ]; then
      if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
      fi
    fi
  done
done

extra_packages=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -I "$framework" \
  --extra-packages "$extra_packages" \
  -J "$t/generated-sources/r" \
  -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$app_pkg
PROPS
