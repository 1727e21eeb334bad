#!/usr/bin/env bash
# Unpacks each AAR (classes onto the class path, resources for aapt) and generates R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
res=() pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$aar")")
    (cd $T/classes && jar xf "../../$d/classes.jar")
    for lib in "$d"/libs/*.jar; do [ -e "$lib" ] && (cd $T/classes && jar xf "../../$lib"); done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# test-only AARs (androidx.test for Robolectric): classes only, for the tests
mkdir -p $T/test-classes
for aar in $T/aar-test/*.aar; do
    [ -e "$T/aar/$(basename "$aar")" ] && continue
    (cd $T/test-classes && unzip -p "../../$aar" classes.jar > /tmp/$$.jar && jar xf /tmp/$$.jar && rm /tmp/$$.jar)
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
# the first commit holds com.lorsato.events.Manifest already
rm -f $T/generated-sources/r/com/lorsato/events/Manifest.java
