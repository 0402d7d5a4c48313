#!/usr/bin/env bash
# Build step of the app module (initialize phase): compiles src/main/res with the AARs' resources
# through Debian's aapt into R.java (the app's two R packages and every AAR package) and the
# resource package Robolectric loads, writes Robolectric's test config, and builds the stand-in of
# the native display library (stubs/display).
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
out=$app/target
aars=$root/libs/android/target/aar
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/generated-sources/r" "$out/native" "$out/test-classes/com/android/tools"

res_args=()
packages=cn.rxt.jlcam.fk
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    [ -d "$dir/res" ] || continue
    cp -r "$dir/res" "$out/aar-res/$name"
    res_args+=(-S "$out/aar-res/$name")
done
# What aapt v1 does not read in newer AARs: format= on android: attributes of a styleable,
# <id name=.../>, and "@id/ references to ids that a layout declares.
find "$out/aar-res" -path '*/values*/*.xml' -exec sed -i \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
find "$out/aar-res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.renvofen.jlcam
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/native/libdisplay.so" "$root/stubs/display/display.c"
