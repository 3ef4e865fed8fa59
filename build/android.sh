#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources from the project's root:
# unpacks the AARs that the dependency plugin copied (classes into the class path, res for aapt),
# makes IOptimizerService with Debian's aidl, R and the resource apk with Debian's aapt, and
# Robolectric's test_config.properties.
set -euo pipefail
t=target
gen=$t/generated-sources
res=(-S src/main/res)
pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for aar in $t/aar/$scope/*.aar; do
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
      # aapt v1 wants <item type="id" name="x"/> where libraries write <id name="x"/>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf $gen/aidl $gen/r; mkdir -p $gen/aidl $gen/r
find src/main/aidl -name '*.aidl' -exec aidl --lang=java -I src/main/aidl -o $gen/aidl {} \;
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $gen/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dradatro.optimizer.lite\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
