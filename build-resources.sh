#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks the AARs that copy-dependencies left in
# aar/main (the app's) and aar/test (the tests'), puts their classes on the class paths, links all
# resources with aapt into R and resources.ap_, and points Robolectric at them.
set -e
base=$1
rm -rf aar-x
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=(); pkgs=()
for a in $(find aar -name '*.aar' | sort); do
  d=aar-x/${a%.aar}
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  case $a in aar/test/*) out=test-classes;; *) out=classes;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $out
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" \
  "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
