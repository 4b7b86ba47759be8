#!/usr/bin/env bash
# Usage: android-prep.sh BASEDIR TARGET FRAMEWORK_RES
#  1. unzip each AAR copied by maven-dependency-plugin into target/aar/<name>/
#  2. unzip its classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes)
#  3. aapt v1: app res + every AAR's res -> R.java for the app and every library package
#     (target/generated-sources/r) and the binary resource apk target/resources.ap_
#  4. com/android/tools/test_config.properties for Robolectric (target/test-classes)
#  5. copies the slices listed in slices.txt (globs under src/main/java) into target/slice-src,
#     the source folder both compilers read
set -euo pipefail
BASEDIR=$1; TARGET=$2; FRAMEWORK=$3
rm -rf "$TARGET/slice-src"; mkdir -p "$TARGET/slice-src"
(cd "$BASEDIR/src/main/java" && grep -v '^\s*\(#\|$\)' "$BASEDIR/slices.txt" | while read -r glob; do
  for p in $glob; do cp -r --parents "$p" "$TARGET/slice-src/"; done; done)
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
AAR_DIR=$TARGET/aar
OUT=$TARGET/generated-sources/r
rm -rf "$AAR_DIR" "$OUT"; mkdir -p "$AAR_DIR" "$OUT" "$TARGET/classes" "$TARGET/test-classes"

unpack() { # $1 = aar file, $2 = classes destination
  local name; name=$(basename "$1" .aar)
  local d="$AAR_DIR/$name"
  mkdir -p "$d"
  unzip -q -o "$1" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
  return 0
}
for f in "$TARGET"/aar-files/main/*.aar; do unpack "$f" "$TARGET/classes"; done
for f in "$TARGET"/aar-files/test/*.aar; do if [ -f "$f" ]; then unpack "$f" "$TARGET/test-classes"; fi; done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

if [ -z "${SKIP_FIX_RES:-}" ]; then perl "$(dirname "$0")/fix-res.pl" "$AAR_DIR"; fi
# Optional (only when linking against an older framework, e.g. Debian's API 29 framework-res.apk):
# MAX_API=29 drops resource dirs qualified -v30 and above and strips android:lStar.
if [ -n "${MAX_API:-}" ]; then
  find "$AAR_DIR" -path '*/res/*' -type d -regextype posix-extended -regex '.*-v[0-9]+$' | while read -r d; do
    v=${d##*-v}; if [ "$v" -gt "$MAX_API" ]; then rm -rf "$d"; fi; done
  grep -rl 'lStar' "$AAR_DIR" --include='*.xml' | xargs -r sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g'
fi
res_args=(); pkgs=()
for f in "$TARGET"/aar-files/main/*.aar; do
  d="$AAR_DIR/$(basename "$f" .aar)"
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
done
app_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
# -S order = precedence (first wins); libraries need --auto-add-overlay. No resource name is
# defined by two of these libraries, so their (alphabetical) order does not matter here.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -J "$OUT" -F "$TARGET/resources.ap_"
# One full R (app package). Every library package gets a small R whose nested classes extend the
# app's (field lookup on R$id etc. resolves through the superclass, at compile time and in the JVM),
# instead of aapt --extra-packages, which writes a full 46k-line copy per package (156 MB of source).
app_r="$OUT/${app_pkg//.//}/R.java"
sed -i 's/public static final class \([a-z]*\) {/public static class \1 {/' "$app_r"
kinds=$(grep -o 'public static class [a-z]* {' "$app_r" | awk '{print $4}')
# the SDK's own R packages that the first commit uses (viewer.ext.localfyuse keeps its own R.java)
pkgs+=(com.beltevik.sdk.common com.beltevik.sdk.camerax com.beltevik.sdk.ext.carmodeflow
  com.beltevik.sdk.ext.carmodeviewer com.beltevik.sdk.ext.taggingcapture com.beltevik.sdk.ext.taggingviewer
  com.beltevik.sdk.ext.ui com.beltevik.sdk.ext.utils com.beltevik.sdk.viewer)
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$pkg" = "$app_pkg" ] && continue
  mkdir -p "$OUT/${pkg//.//}"
  { echo "package $pkg;"; echo "public final class R {"
    for k in $kinds; do echo "  public static final class $k extends $app_pkg.R.$k {}"; done
    echo "}"; } > "$OUT/${pkg//.//}/R.java"
done
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-prep: $(find "$OUT" -name R.java | wc -l) R.java files, resource apk $(wc -c < "$TARGET/resources.ap_") bytes"
