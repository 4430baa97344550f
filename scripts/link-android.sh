#!/bin/bash
# Build step, run by pom.xml in generate-sources. Maven leaves AARs off the class path, so this puts
# the classes of each AAR in target/aar/main into target/classes (those only in target/aar/test into
# target/test-classes), then links the app's resources with the AARs' through Debian's aapt: the
# resource APK and manifest that Robolectric loads, and the libraries' R classes. The app's own R
# stays src/main/java/ai/evvavel/android/R.java, its ids pinned by res/values/public.xml.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
rm -rf $T/aar/x
S=()
PKGS=""
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  n=$(basename "$aar" .aar)
  out=$T/classes
  if [[ $aar == $T/aar/test/* ]]; then
    [ -e $T/aar/main/$n.aar ] && continue
    out=$T/test-classes
  fi
  x=$T/aar/x/$n
  mkdir -p $x
  unzip -qo "$aar" -d $x
  [ -f $x/classes.jar ] && unzip -qo $x/classes.jar -d $out
  if [ $out = $T/classes ] && ls $x/res/*/*.xml > /dev/null 2>&1; then
    # aapt (v1) knows neither the <id> shorthand nor the android:lStar attribute of newer SDKs.
    find $x/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    S+=(-S $x/res)
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I $FW -J $T/generated-sources/r --extra-packages "${PKGS#:}" -F $T/app.ap_
rm -rf $T/generated-sources/r/ai
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=ai.evvavel.android
PROPS
