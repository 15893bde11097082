#!/bin/bash
# Build step: puts the AARs' classes on the class path, makes R and the resource apk with
# Debian's aapt, writes Robolectric's test_config.properties, and makes the hosts file and the
# certificate that point the app's fixed HTTPS hosts at the stand-ins in stubs/.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"; target="$base/target"
aars="$target/aars"; mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(); packages=()
unpack() { # $1 aar, $2 class folder
  local dir="$aars/$(basename "$1" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$1" -d "$dir"; }
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d "$2" -x "META-INF/*" >/dev/null 2>&1 || true; done
  return 0
}
main="$(tr ':' '\n' < "$target/aars-main.txt" | sort -u)"
for aar in $main; do
  unpack "$aar" "$target/classes"
  dir="$aars/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && [ "$pkg" != it.vela.iptv ] && packages+=("$pkg")
done
for aar in $(tr ':' '\n' < "$target/aars-test.txt" | sort -u); do
  grep -qxF "$aar" <<< "$main" || unpack "$aar" "$target/test-classes"
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=it.vela.iptv
PROPS
printf '127.0.0.1 api.themoviedb.org\n127.0.0.1 updates.example\n127.0.0.1 localhost\n' > "$target/hosts"
if [ ! -f "$target/stubs.jks" ]; then
  keytool -genkeypair -keystore "$target/stubs-key.p12" -storetype PKCS12 -storepass stubpass -alias stubs \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext SAN=dns:api.themoviedb.org,dns:updates.example 2>/dev/null
  keytool -exportcert -keystore "$target/stubs-key.p12" -storepass stubpass -alias stubs -file "$target/stubs.cer" >/dev/null
  keytool -importcert -noprompt -keystore "$target/stubs.jks" -storetype JKS -storepass stubpass -alias stubs -file "$target/stubs.cer" >/dev/null 2>&1
fi
