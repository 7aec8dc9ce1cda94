#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks the
# AARs that dependency:copy-dependencies left in target/aars, puts their classes in target/classes,
# compiles their resources and the app's with Debian's aapt2 (linked against Debian's API 29
# framework-res.apk), generates R for the app and for the library packages, and writes the
# test_config.properties through which Robolectric finds the manifest, assets and resources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar" "$t/res-flat" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/res-flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

overlays=()
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # The framework is API 29: drop resource folders for API 30 and above, and the android:
        # attrs it does not define
        rm -rf "$dir"/res/*-v3[0-9]
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i '/name="android:lStar"/d' {} +
        "$aapt2" compile --dir "$dir/res" -o "$t/res-flat/$name.zip"
        overlays+=(-R "$t/res-flat/$name.zip")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

"$aapt2" compile --dir "$root/src/main/res" -o "$t/res-flat/app.zip"
# R for each library package whose R some library class uses; androidx.core's R is committed
used=$(grep -rhoa --include='*.class' '[A-Za-z0-9_/]*/R\$' "$t/classes" | sed 's|/R\$$||; s|/|.|g' | sort -u)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'androidx.core' | grep -Fx "$used" | paste -sd: -)
"$aapt2" link -o "$t/resources.ap_" --manifest "$root/src/main/AndroidManifest.xml" -I "$framework" \
    --auto-add-overlay --no-version-vectors --java "$t/generated-sources/r" \
    --extra-packages "$extra" -A "$root/src/main/assets" "${overlays[@]}" -R "$t/res-flat/app.zip"
rm -f "$t/generated-sources/r/androidx/core/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=net.alnolio.mobilesecurity
PROPS
