#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aar-main and target/aar-test into what kotlinc,
# javac and Robolectric read: their classes unpacked into target/classes (test AARs into
# target/test-classes), R.java for the app and the libraries and the resource apk from Debian's
# aapt, and the test_config.properties that points Robolectric at the manifest and that apk.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/android"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/android/assets" "$t/classes" "$t/tmp" \
  "$t/test-classes/com/android/tools"

res=(-S "$root/src/main/res")
packages=()
for kind in main test; do
  out=$t/classes
  [ "$kind" = test ] && out=$t/test-classes
  for aar in "$t/aar-$kind"/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip exits 1 with a warning on an empty jar, such as fresco's soloader.
      [ ! -f "$jar" ] || unzip -qo "$jar" -d "$out" || [ $? -eq 1 ]
    done
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then
      # aapt 1 reads neither <id name="x"/> nor the framework's newer android:lStar attribute.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# This framework-res predates the shortService and microphone service types; aapt reads a copy
# without them, and Robolectric reads the manifest itself.
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$t/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$t/android/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/android/resources.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$t/android/assets
android_resource_apk=$t/android/resources.apk
android_custom_package=com.norlazo.audiodich
PROPS
