#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): takes the classes out of each AAR
# that Maven copied, runs Debian's aapt for R and the resource package, and tells
# Robolectric where that package is (com/android/tools/test_config.properties).
# Usage: android.sh <build dir> <framework-res.apk>
set -euo pipefail
build=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r"

res=() packages=com.obvaren.sourcandy
for aar in "$build"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$build/aar/unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    fi
    # AARs of the main build go with the program, the rest (Robolectric's) with the tests.
    out=$build/test-classes
    if [ -f "$build/aar/main/$name.aar" ]; then
        out=$build/classes
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar"); fi
    done
    rm -rf "$out/META-INF"
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -A "$root/src/main/assets" -I "$framework" \
    -J "$build/generated-sources/r" -F "$build/app.ap_" --extra-packages "$packages"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.obvaren.spadesrun
PROPS
