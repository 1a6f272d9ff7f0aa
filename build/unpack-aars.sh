#!/usr/bin/env bash
# Run by Maven from target/ (pom.xml, antrun): unpacks the AARs that copy-dependencies left in
# aars/, puts their classes on the class paths and links every res/ with Debian's aapt, which
# writes R for the app and for each library's package.
# Arguments: classes dir, test-classes dir, project dir, framework-res.apk
set -e
classes=$1 test_classes=$2 project=$3 framework=$4
rm -rf aar; mkdir -p aar
for kind in main test; do
  for f in aars/$kind/*.aar; do
    d=aar/$kind/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  done
done
unpack() { # $1 = AAR folder, $2 = where its classes go
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}
# support-compat 25.3.1 and androidx.core 1.6.0 share class files: the support jars go first
for d in aar/main/com.android.support.*; do unpack "$d" "$classes"; done
for d in $(ls -d aar/main/* | grep -v /com.android.support.); do unpack "$d" "$classes"; done
for d in aar/test/*; do unpack "$d" "$test_classes"; done
# Debian's aapt 1 does not read aapt2's id shorthand
find aar/main -path '*/res/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
res=() pkgs=''
for d in aar/main/*; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
done
mkdir -p generated-sources/aapt
aapt package -f -m --auto-add-overlay -M "$project/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$project/src/main/res" "${res[@]}" --extra-packages "${pkgs#:}" -J generated-sources/aapt -F resources.ap_
