#!/usr/bin/env bash
# Unpacks the Support Library AARs (Maven puts none on a class path) and links the app's resources
# with Debian's aapt, so that javac gets R and Robolectric gets the manifest and resource APK.
# Arguments: the compile-scope AAR paths, then the test-scope ones (each ':'-separated).
set -euo pipefail
cd "$(dirname "$0")"
out=target
rm -rf "$out/aars" "$out/generated-sources/r"
mkdir -p "$out/aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() { # $1: AAR paths, $2: where their classes go
    local aar name
    IFS=':' read -ra list <<< "$1"
    for aar in "${list[@]}"; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$out/aars/$name"
        if [ -f "$out/aars/$name/classes.jar" ]; then
            unzip -qo "$out/aars/$name/classes.jar" -d "$2"
        fi
        echo "$name"
    done
}
main=$(unpack "$1" "$out/classes")
unpack "${2:-}" "$out/test-classes" > /dev/null

res=(-S src/main/res)
packages=()
for name in $main; do
    dir="$out/aars/$name"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -J "$out/generated-sources/r" --extra-packages "$extra" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=cloud.torviria.mohamedomranbthl
PROPS
