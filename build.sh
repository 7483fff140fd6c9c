#!/bin/bash
# Builds what Maven cannot: unpacks the AARs' classes, makes R and the resource APK with aapt,
# compiles the native library and points Robolectric at the app. Called by the Maven build.
set -e
JH=$1
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native $T/test-classes/com/android/tools
res=(); pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar/$(basename $aar .aar)
  rm -rf $d && unzip -q $aar -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    res+=(-S $d/res)
    pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/pi.apk
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" src/main/c/nth_digit_pi.c -lgmp -lm \
  -o $T/native/libnth_digit_pi.so
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/pi.apk
EOF
