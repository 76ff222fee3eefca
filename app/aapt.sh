#!/bin/bash
# Makes R (the app's and each AAR's own) and the resource package that Robolectric reads.
set -e
cd "$(dirname "$0")"
libs=../android-libs/target/aar
S=(); P=()
for d in "$libs"/*/; do
  # androidx core and fragment are there for permissionsdispatcher's classes; their res repeat the support library's.
  case "$d" in */androidx-*) continue;; esac
  [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && S+=(-S "$d/res")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/xiangcunread.ap_ \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
