#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies left in target/aars,
# puts their classes into target/classes, and makes R and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd classes && jar xf "../$dir/classes.jar")
    fi
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res \
    -S aar/com.android.support.appcompat-v7-28.0.0/res \
    -S aar/com.android.support.support-compat-28.0.0/res \
    -S aar/com.android.support.coordinatorlayout-28.0.0/res \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r \
    -F resources.ap_
