#!/usr/bin/env bash
# Android resources for the Maven build: unpacks the AARs that maven-dependency-plugin copied to target/aars,
# puts their classes on the class path (target/classes), links their resources and the app's with Debian's
# aapt2 against framework-res.apk, pinning the app's ids to the values of src/main/java/com/prilara/app/R.java,
# and writes the config from which Robolectric reads the linked resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/aapt $T/generated-sources/r
mkdir -p $T/aar $T/aapt $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
links=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  # API 31 resources (dynamic colours) name android:color/system_*, which the API-29 framework-res lacks
  rm -rf "$dir"/res/*-v31 "$dir"/res/*-v31-*
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $T/aapt/$name.zip
    links+=(-R $T/aapt/$name.zip)
  fi
done
aapt2 compile --dir src/main/res -o $T/aapt/app.zip
# R.java's values as stable ids: "com.prilara.app:type/name = 0x7f......" (a style's dots are underscores in R.java)
awk '/public static final class/ {type=$5}
     /public static int / {name=$4; sub(/;/, "", $6); if (type == "style") gsub(/_/, ".", name);
       printf "com.prilara.app:%s/%s = 0x%08x\n", type, name, $6}' \
  src/main/java/com/prilara/app/R.java > $T/aapt/stable-ids.txt
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml -o $T/aapt/resources.apk \
  --java $T/generated-sources/r --auto-add-overlay --warn-manifest-validation --extra-packages "$extra" \
  --stable-ids $T/aapt/stable-ids.txt "${links[@]}" -R $T/aapt/app.zip
# the app's R class is the first commit's R.java
rm -f $T/generated-sources/r/com/prilara/app/R.java
rm -rf $T/classes/META-INF
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/aapt/resources.apk" \
  "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
