#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for: unpacks the AARs that maven-dependency-plugin
# copied into target/aar (their classes into target/classes, on both class paths), then runs aapt
# over the app's res and the AARs' res. aapt writes R.java for the app and for each AAR's package,
# and the resource package that Robolectric loads (src/test/resources/.../test_config.properties).
# Usage: android-build.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
unpacked=$target/aar-unpacked
mkdir -p "$target/classes" "$target/generated-sources/r" "$unpacked" "$base/src/main/assets"

res_args=()
packages=()
for aar in $(find "$target/aar" -name '*.aar' | sort); do
    dir=$unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -q -o "$jar" -d "$target/classes"
        fi
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # The old support library's res clashes with androidx core's; its classes get R from the
    # same ids through --extra-packages.
    case $(basename "$aar") in
        support-compat-*|recyclerview-v7-*) continue ;;
    esac
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" -F "$target/popmusic.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
