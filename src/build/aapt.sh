#!/usr/bin/env bash
# Run from target/ by the build (generate-sources): unpacks each aar that copy-dependencies put in
# aars/, compiles the app's resources and the aars' with aapt into R classes (generated-sources/r)
# and resources.ap_, and puts the aars' classes into classes/.
# Arguments: the app's AndroidManifest.xml, its res folder, the framework-res.apk to build against.
set -e
rm -rf aar
mkdir -p aar classes generated-sources/r
res=()
packages=""
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "../../$f")
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
    fi
    packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then
            (cd classes && jar xf "../$j")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M "$1" -I "$3" -S "$2" "${res[@]}" \
    -J generated-sources/r --extra-packages "$packages" -F resources.ap_
