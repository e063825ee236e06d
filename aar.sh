#!/bin/sh
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied to
# target/aar, their classes into target/classes, and links the app's resources with theirs by
# Debian's aapt into target/resources.ap_ (for Robolectric) and the libraries' R classes.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/aapt
res=""
packages=""
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
    -J target/generated-sources/aapt --custom-package androidx.appcompat --extra-packages "$packages"
