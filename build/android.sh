#!/usr/bin/env bash
# Turns the AARs that Maven copied into what the JVM build needs: their classes in
# target/classes (test-only ones in target/test-classes), and the app's resources packaged by
# Debian's aapt with theirs, Capacitor's and the app's, for Robolectric's binary resources.
set -euo pipefail
cap="$1"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/x $t/generated-sources/r

unpack() { # aar, folder its classes go to
  local d=$t/x/$(basename "$1" .aar)
  [ -d "$d" ] && return 0
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  # Android 10's aapt rejects <id name="…"/> in values.
  [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + || true
}
res=(); pkgs=com.getcapacitor.android
for a in $t/aar/*/*.aar; do
  unpack "$a" $t/classes
  d=$t/x/$(basename "$a" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
for a in $t/aar-test/*/*.aar; do
  [ -e "$t/aar/$(basename "$(dirname "$a")")" ] || unpack "$a" $t/test-classes
done

# core uses android:lStar, which Android 10's framework lacks: a tiny package named "android" adds it.
mkdir -p $t/fwext/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/fwext/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101064d"/></resources>' > $t/fwext/res/values/values.xml
aapt package -f -x -M $t/fwext/AndroidManifest.xml -S $t/fwext/res -I $fw -F $t/fwext.apk

rm -rf $t/assets && mkdir -p $t/assets
cp -r "$cap/assets/." $t/assets/
cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" "${res[@]}" -I $fw -I $t/fwext.apk -A $t/assets \
  -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.ap_
# The R classes that the sources already hold are the ones compiled.
(cd src/main/java && find . -name R.java) | while read -r f; do rm -f "$t/generated-sources/r/$f"; done

cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.sellevia.app
P

# The stand-in of Discord's native SDK (stubs/discord), built for this machine's architecture.
mkdir -p $t/native
gcc -shared -fPIC -O2 -o $t/native/libdiscord_partner_sdk.so stubs/discord/discord_partner_sdk.c
