#!/usr/bin/env bash
# Compiles the Android resources without the Android SDK: unpacks the AARs that
# maven-dependency-plugin copied to target/aar, runs Debian's aapt on the app's
# and the libraries' res into R classes and a resources apk, puts the AARs'
# classes on the class path and tells Robolectric where the apk is.
# Usage: android-res.sh <basedir> <target> <package> <aapt> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; pkg=$3; aapt=$4; framework=$5
aar=$target/aar; out=$target/aar-unpacked
stamp=$target/android-res.stamp
newest=$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" "$aar" -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$newest" ]; then echo "android resources up to date"; exit 0; fi

unpack() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

rm -rf "$out"; mkdir -p "$out" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=(); packages=()
for scope in compile runtime test; do
  [ -d "$aar/$scope" ] || continue
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=$out/$scope/$(basename "$f" .aar)
    unpack "$f" "$d"
    dest=$target/classes; [ "$scope" = test ] && dest=$target/test-classes
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$dest"; done
    [ "$scope" = test ] && continue
    if [ -d "$d/res" ]; then
      # aapt1 does not know the aapt2 form <id name=".."/>
      { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
      res_args+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages+=("$p")
  done
done
rm -rf "$target/classes/META-INF/MANIFEST.MF"

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
"$aapt" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
touch "$stamp"
