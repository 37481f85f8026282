#!/bin/bash
# Run by Maven before compiling (pom.xml): brings Capacitor from npm, unpacks the AARs that
# copy-dependencies put in target/aar (their classes go into target/classes), and runs Debian's
# aapt for the resource apk (target/app.apk) and the R classes of Capacitor and the AARs (target/r).
set -e
npm install --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
mkdir -p target/classes target/r
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -q $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do
    [ ! -f $jar ] || unzip -qo $jar -d target/classes
  done
  [ -d $dir/res ] || continue
  # aapt v1 reads neither android:lStar nor <id name="x"/>
  find $dir/res -name 'values*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S $dir/res)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
# the app's own R.java is hand-written: aapt's R for the app goes to another package
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
  -F target/app.apk -J target/r --custom-package ng.com.mysituationroom.observer.aapt --extra-packages $packages
