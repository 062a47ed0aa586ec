#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, and makes R and the resource APK with Debian's aapt.
# The argument is the build directory (default target).
set -e
cd "$(dirname "$0")"
T=${1:-target}
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=""
for kind in aars test-aars; do
    out=$T/classes; [ $kind = test-aars ] && out=$T/test-classes
    for a in $T/$kind/*.aar; do
        [ -f "$a" ] || continue
        d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qqo "$j" -d $out
        done
        [ $kind = aars ] && [ -d "$d/res" ] && res="$res $d/res"
    done
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
args=""
for r in $(echo $res | tr ' ' '\n' | sort); do args="$args -S $r"; done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res $args \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages android.support.compat:android.support.constraint:android.support.coordinatorlayout:android.support.design:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:com.google.zxing.client.android:me.gujun.android.taggroup \
    -F $T/resources.ap_
