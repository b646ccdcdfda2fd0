#!/usr/bin/env bash
# Resources for the Maven build: unpacks the libraries' AARs, runs Debian's aapt once over the app's
# and the libraries' res folders (R for every package, same ids), puts the libraries' classes on the
# classpath and writes the config by which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")"
out=$1
aars=$out/aars
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for f in "$aars"/*.aar; do
    d=$out/aar/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    if [ "$(basename "$f")" = test-monitor.aar ]; then
        unzip -q -o "$d/classes.jar" -d "$out/test-classes" -x 'META-INF/*'
        continue
    fi
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out/classes" -x 'META-INF/*'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.zenvora.reperth
PROPS
