#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar and makes R and the resource
# package with Debian's aapt, as Robolectric's binary resource mode reads them.
set -e
cd "$(dirname "$0")/.."
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()
mkdir -p $target/classes $target/test-classes/com/android/tools $target/generated-sources/r

for scope in main test; do
    classes=$target/classes
    [ $scope = test ] && classes=$target/test-classes
    for aar in $target/aar/$scope/*.aar; do
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # support-v4's classes.jar holds only META-INF: unzip then exits with 11.
            [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d $classes || [ $? -eq 11 ]; }
        done
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
            fi
        fi
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $framework --extra-packages "$extra" \
    -J $target/generated-sources/r -F $target/resources.ap_

cat > $target/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $target && pwd)/resources.ap_
android_custom_package=net.renvivex.android.anaara
EOT
