#!/bin/sh
# Run by the pom: unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes,
# makes R and the resource table with aapt, and tells Robolectric where the app's manifest and resources are.
set -e
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=""
packages=""
for aar in $t/aar/*.aar; do
    d=$t/aar-unpacked/$(basename $aar .aar)
    rm -rf $d && mkdir -p $d && unzip -qo $aar -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
    [ -n "$(ls $d/res 2>/dev/null)" ] && res="$res -S $d/res"
    packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages $packages -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=grant.opus.file.player\n' \
    $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
