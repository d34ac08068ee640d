#!/bin/bash
# Builds the packages the backend stand-in serves as app updates (run by Maven before the tests):
# real APKs made with Debian's aapt and signed with apksigner, in target/update/:
#   wilson-action-feed.apk  versionCode 10, signed with release.p12 (the installed app's key)
#   current.apk             versionCode 9, the installed version
#   other-signer.apk        versionCode 10, signed with another key
#   other-package.apk       versionCode 10, another application id
# release.cer is the release certificate, which the device stand-in reports as the installed app's.
set -euo pipefail
OUT="$1/target/update"; FW=/usr/share/android-framework-res/framework-res.apk
[ -f "$OUT/other-package.apk" ] && exit 0
mkdir -p "$OUT"; cd "$OUT"
for key in release other; do
  keytool -genkeypair -keystore $key.p12 -storetype PKCS12 -storepass password -keypass password -alias $key \
    -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=Action Feed $key" >/dev/null 2>&1
done
keytool -exportcert -keystore release.p12 -storepass password -alias release -file release.cer >/dev/null
build() { # name package versionCode versionName key
  mkdir -p "src-$1"
  cat > "src-$1/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$2"
    android:versionCode="$3" android:versionName="$4">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35"/>
    <application android:label="Action Feed"/>
</manifest>
XML
  aapt package -f -M "src-$1/AndroidManifest.xml" -I "$FW" -F "$1.unsigned"
  apksigner sign --ks "$5.p12" --ks-pass pass:password --v1-signing-enabled true --min-sdk-version 26 --out "$1.apk" "$1.unsigned"
}
build wilson-action-feed ai.dorvatia.actionfeed 10 1.0.2-native-updater release
build current ai.dorvatia.actionfeed 9 1.0.1-native-updater release
build other-signer ai.dorvatia.actionfeed 10 1.0.2-native-updater other
build other-package ai.dorvatia.other 10 1.0.2-native-updater release
