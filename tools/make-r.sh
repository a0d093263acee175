#!/bin/bash
# Runs Debian's aapt over the app's res and the libraries' res (androidx/target/aar/*/res): writes
# R.java for com.example.widrop and for each library package into app/target/generated-sources/r,
# and the resource APK that Robolectric loads (app/target/app-res.apk).
set -e
cd "$(dirname "$0")/.."
out=app/target/generated-sources/r
mkdir -p "$out"
args=()
pkgs=()
for d in androidx/target/aar/*; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$out" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F app/target/app-res.apk
