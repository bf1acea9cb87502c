#!/usr/bin/env bash
# Unpacks the AARs (classes onto the class path) and links all resources with aapt: R and app.ap_.
set -e
cd target
mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res=""
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d classes; fi
    done
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_
echo "android_resource_apk=$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
