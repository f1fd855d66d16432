#!/bin/sh
# Links the app's resources with those of Capacitor and of the AARs (Debian's aapt), and puts the
# AARs' classes where javac and Robolectric find them. Maven runs it; the AARs are in target/aar.
set -e
T=$PWD/target; C=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/classes $T/gen $T/assets $T/test-classes/com/android/tools
P=; S=
for a in $T/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf $a && cd $T/classes && jar xf $d/classes.jar)
  if [ -d $d/res ]; then
    # aapt knows no <id name="x"/>
    sed -i 's/<id name=/<item type="id" name=/g' $d/res/values/values.xml 2>/dev/null || true
    S="$S -S $d/res"
  fi
  [ -s $d/R.txt ] && P=$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
done
cp -r src/main/assets/. $C/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -S $C/res \
  -I /usr/share/android-framework-res/framework-res.apk -A $T/assets -F $T/app.ap_ -J $T/gen \
  --custom-package com.getcapacitor.android --extra-packages ${P#:}
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/app.ap_
android_merged_assets=$T/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=sy.dalil.test
P
