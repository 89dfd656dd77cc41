#!/usr/bin/env bash
# Unpacks the AARs onto the class paths, makes R and the resource apk with aapt,
# and a keystore for the local feed server.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
res_args=()
packages=()
for aar in $T/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
  out=$T/test-classes
  [ -f "$T/aars/main/$name.aar" ] && out=$T/classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" 2>/dev/null || true
  [ "$out" = "$T/classes" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/res.apk
[ -f $T/feed.jks ] || keytool -genkeypair -alias feed -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -keystore $T/feed.jks \
  -storepass changeit -keypass changeit
