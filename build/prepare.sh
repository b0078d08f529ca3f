#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
#  - unpacks each androidx AAR's classes.jar onto the class path (test AARs onto the test one),
#  - compiles the AARs' and the app's resources with Debian's aapt2 and links them into one
#    resource APK, writing R.java for the app and for every AAR package,
#  - points Robolectric at that APK (test_config.properties),
#  - turns the cluster SDK's .aidl contract (stubs/aidl) into Java with Debian's aidl.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/res" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/res/aar" "$T/generated-sources/r" "$T/generated-sources/aidl"

packages=()
links=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out="$T/classes"
  case "$name" in monitor-*|espresso-*) out="$T/test-classes" ;; esac
  work="$T/res/aar/$name"
  mkdir -p "$work"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$work" 2>/dev/null || true
  [ -f "$work/classes.jar" ] && unzip -q -o "$work/classes.jar" -d "$out"
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    # API 29's framework resources lack android:lStar (API 31); androidx.core's colour state
    # lists name it. Dropped here, those lists fall back to their plain colours.
    { grep -rl 'android:lStar' "$work/res" || true; } | xargs -r sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g'
    aapt2 compile --dir "$work/res" -o "$work/res.zip"
    links+=(-R "$work/res.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt2 compile --dir src/main/res -o "$T/res/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$T/app.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --java "$T/generated-sources/r" --extra-packages "$extra" --auto-add-overlay \
  "${links[@]}" -R "$T/res/app.zip"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cynefen
EOF

mkdir -p "$T/res/parcelables/android/view"
printf 'package android.view;\nparcelable Surface;\n' > "$T/res/parcelables/android/view/Surface.aidl"
find stubs/aidl -name '*.aidl' -print0 | xargs -0 -n 1 aidl --lang=java -I stubs/aidl -I "$T/res/parcelables" -o "$T/generated-sources/aidl"
