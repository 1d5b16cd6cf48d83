#!/usr/bin/env bash
# Does what plain Maven can't, before compiling: unpacks the AARs onto the class paths,
# packages the resources with aapt (R classes of the libraries, resources.ap_), writes
# Robolectric's test config, the hosts file and the stand-in server's certificate.
# Usage: build/prepare.sh [stub ip]
set -euo pipefail
cd "$(dirname "$0")/.."
ip=${1:-127.0.0.1}
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-x" "$T/generated-sources/r"

# $1: the AAR, $2: where its classes go. Echoes its package when it has resources.
unpack() {
  local d=$T/aar-x/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$1" -x 'jni/*' -d "$d"
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  rm -f "$2"/META-INF/MANIFEST.MF "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    echo "$d/res $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
}

res=(); pkgs=()
for a in "$T"/aar/main/*.aar; do
  line=$(unpack "$a" "$T/classes")
  [ -n "$line" ] && { res+=(-S "${line% *}"); pkgs+=("${line##* }"); }
done
for a in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes" >/dev/null
done

extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's framework-res (API 29) lacks the API 31 attribute dataExtractionRules: aapt gets a copy without it.
sed 's/ *android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$extra"
# The app's own R classes are the ones in src/main/java.
rm -f "$T/generated-sources/r/com/dorvinor/mirror/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.dorvinor.mirror
PROPS

printf '127.0.0.1 localhost %s\n%s service.example store-server.example mirror-app.example\n' "$(hostname)" "$ip" > "$T/hosts"

if [ ! -f "$T/trust.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
    -ext SAN=dns:service.example,dns:store-server.example,dns:mirror-app.example \
    -keystore "$T/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$T/stub.p12" -storepass changeit -file "$T/stub.crt"
  keytool -importcert -noprompt -alias stub -file "$T/stub.crt" -keystore "$T/trust.p12" -storetype PKCS12 -storepass changeit
fi
