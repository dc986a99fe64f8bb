#!/bin/bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aars
# (their classes.jar and libs/*.jar) into the class folders, and makes R and
# target/android/resources.ap_ with Debian's aapt from the app's resources and the AARs'.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-res" && mkdir -p "$T/aar-res" "$T/classes" "$T/test-classes" "$T/android" "$T/generated-sources/r"
unpack() { # $1 aar, $2 class folder
  local tmp="$T/aar-tmp/$(basename "$1" .aar)"
  rm -rf "$tmp" && mkdir -p "$tmp" && unzip -qo "$1" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [[ -f $jar ]]; then unzip -qo "$jar" -d "$2"; fi
  done
}
resdirs=() pkgs=()
for aar in "$T"/aars/compile/*.aar; do
  unpack "$aar" "$T/classes"
  tmp="$T/aar-tmp/$(basename "$aar" .aar)"
  if [[ -n $(find "$tmp/res" -type f 2>/dev/null | head -1) ]]; then
    resdirs+=(-S "$tmp/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "$T"/aars/all/*.aar; do
  if [[ ! -f $T/aars/compile/$(basename "$aar") ]]; then unpack "$aar" "$T/test-classes"; fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/android/resources.ap_" --extra-packages "$extra"
