#!/usr/bin/env bash
# The Android steps of the build that Maven has no plugin for here; pom.xml runs this before
# compiling, after copy-dependencies has put the AARs in target/aar/main (the app's) and
# target/aar/all (with the tests'). Arguments: the project folder and the JDK home.
#  - each AAR's classes.jar goes into target/classes (app) or target/test-classes (tests only),
#    as Maven puts no AAR on a class path;
#  - Debian's aapt v1 builds R for com.jaltemex.s3vpn and every library package, and the
#    resource apk that Robolectric reads through com/android/tools/test_config.properties;
#  - gcc builds the native library minilzo_jni against liblzo2;
#  - keytool makes the account service stand-in's TLS key for auth-service.example, and the
#    trust store that holds its certificate for the tests' JVM (pom.xml's host.args).
set -euo pipefail
base=$1
jdk=$2
out=$base/target
rm -rf "$out/aar/x" "$out/generated-sources/r"
mkdir -p "$out/aar/x" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/native"
res=(-S "$base/src/main/res" -S "$base/stubs/app/res")
pkgs=()
for aar in "$out"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  dest=$out/test-classes
  [ -e "$out/aar/main/$name.aar" ] && dest=$out/classes
  unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects three aapt2 forms that these AARs hold
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.jaltemex.s3vpn --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.jaltemex.s3vpn
PROPS
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$base/src/main/c/minilzo_jni.c" \
  -llzo2 -o "$out/native/libminilzo_jni.so"
if [ ! -f "$out/stubs/trust.p12" ]; then
  mkdir -p "$out/stubs"
  keytool=("$jdk/bin/keytool" -storepass stubs-only -alias auth-service)
  "${keytool[@]}" -genkeypair -keystore "$out/stubs/account.p12" -keyalg RSA -validity 3650 \
    -dname CN=auth-service.example -ext SAN=dns:auth-service.example
  "${keytool[@]}" -exportcert -keystore "$out/stubs/account.p12" -file "$out/stubs/account.crt"
  "${keytool[@]}" -importcert -noprompt -keystore "$out/stubs/trust.p12" -file "$out/stubs/account.crt"
fi
