#!/bin/bash
# Called by Maven (antrun, phase generate-sources). Works on the AARs that maven-dependency-plugin
# copied to target/aar-files:
#  1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes (the compile + test classpath),
#  2. compiles app res + every AAR's res with Debian's aapt into target/resources.ap_ (read by Robolectric)
#     and generates R.java for the app package and every AAR package (--extra-packages).
set -euo pipefail
BASE="$1"; T="$BASE/target"; FW=/usr/share/android-framework-res/framework-res.apk
AARS="$T/aars"; CLASSES="$T/classes"; GEN="$T/generated-sources/r"
rm -rf "$AARS" "$GEN"; mkdir -p "$AARS" "$CLASSES" "$GEN"
SARGS=(); PKGS=()
for f in "$T"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"; mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$CLASSES"; fi; done
  if [ -d "$d/res" ]; then
    # attrs newer than Debian's framework-res (API 29) break aapt linking: drop them
    { grep -rlE 'android:(lStar)' "$d/res" || true; } | xargs -r sed -i -E '/android:(lStar)/d'
    # resources for API 30+ need a newer framework-res than Debian's (API 29): drop those folders
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    # aapt2-only syntax -> aapt1: <id name="x"/> becomes <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    SARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${SARGS[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.ap_"
# the app's own R.java is committed (its ids pinned by res/values/public.xml): drop the generated copy
rm -f "$GEN/ai/dorvatia/actionfeed/R.java"
echo "android-prep: $(ls "$T"/aar-files/*.aar | wc -l) AARs, ${#PKGS[@]} resource packages, R.java in $GEN"
