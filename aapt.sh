#!/bin/bash
# Unpacks the AARs, puts their classes in target/classes (androidx.test's in target/test-classes),
# and makes R.java for the app, for each library package and for the packages whose R the code
# imports, and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
A=""; [ -d assets ] && A="-A assets"; S=""; P="com.velmeren.isskit:com.ixnevan.sdk.screensharing"
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r
for f in target/aar-files/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  out=target/classes; case "$f" in */monitor-*) out=target/test-classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x "META-INF/*" 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x "META-INF/*"; done
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -d "$d/assets" ] && A="$A -A $d/assets"
  pk=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); P="$P:$pk"
done
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$P" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/AndroidManifest.xml
android_custom_package=com.velmeren
P
