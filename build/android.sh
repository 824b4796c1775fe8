#!/bin/sh
# Unpacks the AARs, makes R with Debian's aapt and writes Robolectric's test config (called by pom.xml).
set -e
T="$1"; BASE="$2"
RES=""; PKGS=""
for scope in main test; do
  [ "$scope" = main ] && CLS="$T/classes" || CLS="$T/test-classes"
  mkdir -p "$CLS"
  for aar in "$T"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$scope/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -o -q "$aar" -d "$d"
    for f in "$d"/res/values*/*.xml; do
      [ -e "$f" ] || continue
      sed -i -e 's#<attr name="android:lStar"/>##g' -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' "$f"
    done
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -o -q "$j" -x 'META-INF/MANIFEST.MF' -d "$CLS"
    done
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      PKGS="$PKGS${PKGS:+:}$p"
    fi
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    [ -d "$d/assets" ] && mkdir -p "$T/robolectric/assets" && cp -r "$d/assets/." "$T/robolectric/assets/"
  done
done
mkdir -p "$T/robolectric/assets" "$T/generated-sources/r"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/robolectric/assets/"
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$T/robolectric/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/robolectric/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$BASE/src/main/res" $RES \
  -A "$T/robolectric/assets" \
  -J "$T/generated-sources/r" \
  --extra-packages "$PKGS" \
  -F "$T/robolectric/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$T/robolectric/AndroidManifest.xml
android_resource_apk=$T/robolectric/resources.ap_
android_merged_assets=$T/robolectric/assets
android_custom_package=my.com.valvilin.mobile
CFG
