#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aar into target/classes, then makes
# the resource APK (target/app.ap_, read by Robolectric) and the R classes with Debian's aapt2.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x res-flat r && mkdir -p aar-x res-flat r classes
packages=com.pelreto.android
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "aar-x/$name"
    for jar in "aar-x/$name"/classes.jar "aar-x/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -d "aar-x/$name/res" ]; then
        # The framework that aapt2 links against is API 29, which has no android:lStar (API 31).
        find "aar-x/$name/res" -name '*.xml' -exec sed -i 's/android:lStar/lStar/g' {} +
        aapt2 compile --dir "aar-x/$name/res" -o "res-flat/$name.zip"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-x/$name/AndroidManifest.xml")"
    fi
done
aapt2 compile --dir ../src/main/res -o res-flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --manifest ../src/main/AndroidManifest.xml --java r --extra-packages "$packages" \
    -o app.ap_ $(ls res-flat/*.zip | grep -v app.zip) res-flat/app.zip
javac -nowarn -d classes $(find r -name R.java)
