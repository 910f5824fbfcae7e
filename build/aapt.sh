#!/usr/bin/env bash
# Unpacks each AAR of target/aars (classes.jar, manifest, res), then turns src/main/res and the resources of the unpacked AARs into R classes and the resource
# package that Robolectric reads (see the README). Called by Maven in generate-sources.
set -euo pipefail
aars=$1 gen=$2 out=$3
mkdir -p "$gen" "$out"
args=() packages=com.prontoforms.mobileforms
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" || true; }

  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I /usr/share/android-framework-res/framework-res.apk \
  --rename-manifest-package com.prontoforms.mobileforms --extra-packages "$packages" -F "$out/resources.ap_"
# the app keeps its own Manifest class (src/main/java/com/cytario/prontoforms/Manifest.java)
rm -f "$gen/com/cytario/prontoforms/Manifest.java"
