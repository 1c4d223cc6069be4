#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to target/aars by maven-dependency-plugin) onto the
# class path and makes R for the app and every library package with Debian's aapt. Robolectric
# reads the result through com/android/tools/test_config.properties.
set -eu
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  # Robolectric's own test-scope AAR belongs on the test class path only.
  case "$name" in androidx.test*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.BrabeVel.music
PROPS
