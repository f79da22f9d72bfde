#!/bin/sh
# Run by Maven: unpacks the AARs' classes, links all resources into target/app.apk for Robolectric.
set -e
t=$PWD/target; rm -rf $t/aarx $t/gen; mkdir -p $t/aarx $t/classes $t/test-classes/com/android/tools $t/gen $t/assets
S= P=
for a in $t/aar/*.aar; do
  d=$t/aarx/$(basename $a .aar); unzip -qo $a -d $d
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  case $p in androidx.test*) c=test-classes;; *) c=classes;; esac
  unzip -qo $d/classes.jar -d $t/$c
  [ -d $d/res/values ] || continue
  rm -rf $d/res/*-v3[0-9]*; sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' $d/res/values/*.xml
  S="$S -S $d/res" P="$P:$p"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk -m -J $t/gen --extra-packages ${P#:}
rm -r $t/gen/com/galletro; javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.galletro.zayon\n' \
  $t/app.apk $PWD/src/main/AndroidManifest.xml $t/assets > $t/test-classes/com/android/tools/test_config.properties
