#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for here: unzips each AAR that
# maven-dependency-plugin copied to target/aars, puts its classes into target/classes, and runs
# Debian's aapt over the app's and the AARs' resources to make R.java (for the app and for every
# library package) and the resource APK that Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."

target=target
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$gen"

resource_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resource_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra_packages=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$gen" \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${resource_dirs[@]}" \
  --extra-packages "$extra_packages" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
