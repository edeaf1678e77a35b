#!/bin/sh
# Called by exec-maven-plugin (generate-sources) after dependency:copy-dependencies put every AAR in target/aar/.
#  1. unzip each AAR to target/aar/<artifactId>/ and merge its classes.jar (+ libs/*.jar) into target/classes
#  2. patch library res for aapt v1 (AARs are written for aapt2)
#  3. aapt: R.java for the app and for every library that has res/, plus target/resources.ap_
#  4. Robolectric binary-resources config: target/test-classes/com/android/tools/test_config.properties
# Needs: aapt, unzip, /usr/share/android-framework-res/framework-res.apk (apt: aapt android-framework-res unzip)
set -eu
T=target
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
RES=""; PKGS=""
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qqo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$T/classes"; fi
  done
  [ -d "$d/res" ] || continue
  # aapt v1: no <id name=".."/> tag; no format= on re-declared android: attrs; no forward "@id/x" refs
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  RES="$RES -S $d/res"
  # an R class only for libraries whose code uses one (AGP writes an empty R.txt otherwise)
  if [ -s "$d/R.txt" ] || [ ! -e "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
rm -rf "$T/classes/META-INF"   # only the libraries' MANIFEST.MF / *.kotlin_module / *.version files
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
# first -S wins: app res overrides libraries; --auto-add-overlay lets later -S dirs add new resources
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $RES -A src/main/assets -I "$FW" \
  --extra-packages "${PKGS#:}:com.github.evilbunny2008.androidmaterialcolorpickerdialog" -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
