#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): the sources less build/pending.txt, the AARs' classes
# and resources, R for the libraries through aapt, BuildConfig, and Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
bd=${1:-$root/target}
cd "$root"

# Sources less the files that do not compile yet.
rm -rf "$bd/src"; mkdir -p "$bd/src/main/java" "$bd/classes"
(cd src/main/java && find . -type f) | sed 's|^\./||' | grep -vxF -f <(grep -v "^#" "${CUE_PENDING:-build/pending.txt}" | sed '/^$/d') \
  | (cd src/main/java && xargs cp --parents -t "$bd/src/main/java")

# Each AAR: classes.jar and libs/*.jar into classes/ (META-INF kept), res/ made readable for aapt 1.
resargs=(); pkgs=()
for aar in "$bd"/aars/*.aar; do
  name=$(basename "$aar" .aar); x="$bd/aar/$name"
  if [ ! -d "$x" ]; then
    mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$bd/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA'; done
    if [ -d "$x/res" ]; then
      find "$x/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  [ -d "$x/res" ] && resargs+=(-S "$x/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done

# The app's resources, with public.xml giving each the id that the committed R.java names.
rm -rf "$bd/res"; cp -r src/main/res "$bd/res"; mkdir -p "$bd/res/values"
awk '/public static final class [a-z]+ \{/ { t=$5 } t=="style" && /public static int/ { gsub("_", ".", $4) } /public static int [A-Za-z0-9_.]+ = 0x/ { n=$4; i=$6; sub(";","",i); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, i }' \
  src/main/java/com/bellavan/cue/R.java | { echo '<resources>'; cat; echo '</resources>'; } > "$bd/res/values/public.xml"

rm -rf "$bd/gen"; mkdir -p "$bd/gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$bd/res" "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$bd/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$bd/resources.ap_"
rm -f "$bd/gen/com/bellavan/cue/R.java"
cp -r "$bd/gen/." "$bd/src/main/java/"

cat > "$bd/src/main/java/com/bellavan/cue/BuildConfig.java" <<JAVA
package com.bellavan.cue;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.bellavan.cue";
    public static final int VERSION_CODE = 929;
    public static final String VERSION_NAME = "0.9.29";
}
JAVA

mkdir -p "$bd/classes/com/android/tools"
cat > "$bd/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$bd/resources.ap_
android_custom_package=com.bellavan.cue
PROPS
