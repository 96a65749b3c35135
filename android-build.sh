#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): unpacks the support-library AARs onto the class
# paths and makes R and target/resources.ap_ (resources and assets, read by Robolectric) with aapt.
set -euo pipefail
cd "$(dirname "$0")"
target=$1

unpack() { # folder of AARs, class folder that gets their classes
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack "$target/aar" "$target/classes"
unpack "$target/test-aar" "$target/test-classes"

res=()
packages=()
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
