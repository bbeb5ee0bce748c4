#!/bin/sh
# Unpacks the AARs' classes into target/classes; Debian's aapt makes R and Robolectric's resources.
set -e
cd target
mkdir -p classes generated-sources/r
res="-S ../src/main/res" packages=""
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd classes && jar xf "../$jar")
    done
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    case "$aar" in
        # These re-declare the support library's attributes.
        */androidx.core.core-*|*/androidx.coordinatorlayout.coordinatorlayout-*) ;;
        *) [ -d "$dir/res" ] && res="$res -S $dir/res" ;;
    esac
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J generated-sources/r -F resources.ap_
