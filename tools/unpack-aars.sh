#!/usr/bin/env bash
# Puts the classes of the support library's AARs on the class paths and makes R with aapt.
# Usage: unpack-aars.sh <target folder> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
res_args=(-S "$base/src/main/res")
packages=()

unpack() { # <file listing AAR paths, colon-separated> <classes folder>
    local list aar dir
    list=$(cat "$1" 2>/dev/null || true)
    mkdir -p "$2"
    IFS=: read -r -a aars <<< "$list" || true
    for aar in "${aars[@]}"; do
        [ -n "$aar" ] || continue
        dir="$target/aars/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        rm -rf "$2/META-INF/MANIFEST.MF"
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack "$target/aars-main.txt" "$target/classes"
unpack "$target/aars-test.txt" "$target/test-classes"

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
