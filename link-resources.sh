#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes on the class path, runs Debian's aapt
# once for the app and every library package (R classes and the resource apk), and tells
# Robolectric where they are.
set -eu
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/r $t/assets
res=(-S src/main/res) packages=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 10 does not know aapt2's shorthand <id name=".."/>.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g'
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/r -F $t/resources.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.automation.world.mediaplayer
P
