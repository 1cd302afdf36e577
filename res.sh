#!/bin/sh
# Build step that pom.xml runs before compiling. Unpacks the Android libraries (AARs) that Maven
# copied into target/aar-main and target/aar-test, puts their classes beside the app's and the
# tests' classes, then links the app's resources with theirs through Debian's aapt: R sources for
# the compiler, and a resource apk that Robolectric finds through test_config.properties.
set -e
t=target
for scope in main test; do
    [ $scope = main ] && classes=$t/classes || classes=$t/test-classes
    mkdir -p $classes
    for aar in $t/aar-$scope/*.aar; do
        dir=${aar%.aar}
        rm -rf $dir
        unzip -qo $aar -d $dir
        unzip -qo $dir/classes.jar -d $classes
    done
done

overlays=""
for dir in $t/aar-main/*/; do
    [ -d ${dir}res ] && overlays="$overlays -S ${dir}res"
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-main/*/AndroidManifest.xml | sort -u | paste -sd:)

mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $overlays --extra-packages $packages \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -J $t/generated-sources/r -F $t/resources.ap_

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.norlavan.chineselovesong
EOF
