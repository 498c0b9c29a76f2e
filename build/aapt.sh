#!/usr/bin/env bash
# Maven has no archiver for Android's .aar libraries: this unpacks the ones that
# maven-dependency-plugin copied into target/aar/<scope>, puts their classes into target/classes
# (target/test-classes for the test libraries), and links the app's resources with theirs using
# Debian's aapt. It writes the libraries' R classes (the app's own R.java is kept as written) and
# target/resources.ap_, the resource APK that Robolectric reads.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
out=target/aar-unpacked
gen=target/generated-sources/aapt
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes

for aar in target/aar/test/*.aar; do
  unzip -p "$aar" classes.jar > "$out/test.jar"
  unzip -qo "$out/test.jar" -d target/test-classes
done

res_args=()
packages=()
for aar in target/aar/compile/*.aar target/aar/runtime/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # Debian's aapt (framework-res of API 29) reads neither <id name="x"/> nor API 30+ folders.
    rm -rf "$dir"/res/*-v3[0-9]
    find "$dir/res" -name '*.xml' -path '*/values*' \
      -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F target/resources.ap_
rm "$gen/com/valbetra/mobile/R.java"
