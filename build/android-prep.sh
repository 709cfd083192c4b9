#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on Maven's class path and builds R and the resource APK with Debian's aapt.
# Usage: android-prep.sh main|test   (run by maven-antrun-plugin; working directory is the project root)
set -euo pipefail
kind="$1"
target="${TARGET_DIR:-target}"
if [ "$kind" = test ]; then out="$target/test-classes"; else out="$target/classes"; fi
mkdir -p "$out"
resargs=()
extra=()
for aar in "$target"/aar/"$kind"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$kind/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    for j in "$dir"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'; done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  # smsmms' res (APN tables) is not read by the code this app calls
  case "$name" in android-smsmms*) continue;; esac
  if [ -d "$dir/res" ] && [ "$kind" = main ]; then resargs+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ] && [ "$kind" = main ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra+=("$pkg")
  fi
done
if [ "$kind" = main ]; then
  mkdir -p "$target/generated-sources/r"
  pkgs=$(IFS=:; echo "${extra[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    ${pkgs:+--extra-packages "$pkgs"} -F "$target/resources.ap_"
fi
