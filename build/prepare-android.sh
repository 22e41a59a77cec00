#!/usr/bin/env bash
# Unpacks the classes and resources of the AARs that copy-dependencies put in $1/aar, and makes R with aapt
# from src/main/res and those resources; writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes
libres=$target/aar-res
mkdir -p "$classes" "$libres" "$target/generated-sources/r"
packages=()
resdirs=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$libres/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
    # aapt knows ids only in their long form
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} +
    touch "$dir/.done"
  fi
  [ -f "$classes/.aar-stamp" ] || { [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"; }
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
touch "$classes/.aar-stamp"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.example.peekpro
PROPS
