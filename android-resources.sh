#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that target/aar holds (their classes into
# target/classes, their res/ for aapt), then builds R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
mkdir -p $out/classes $out/generated-sources/r $out/assets
res=(-S $cap/res)
packages=()
for aar in $out/aar/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id/> element, nor android:lStar (API 31) in its API 29 framework-res.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if grep -rlq --include='*.class' "${package//.//}/R\\$" $out/classes; then
    packages+=("$package")
  fi
done
cp -r $cap/assets/. src/main/assets/. $out/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $out/assets \
  -J $out/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $out/resources.ap_
