#!/usr/bin/env bash
# Puts the AARs that Maven copied on the class path and links res/ with Debian's aapt.
#   main: unpacks target/aar-main, links src/main/res with the AARs' res/ into target/resources.ap_
#         and writes the libraries' R classes to target/generated-sources/r.
#   test: unpacks the classes of the test-only AARs (target/aar-test) into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk

if [ "$1" = test ]; then
  mkdir -p $t/test-classes
  for a in $t/aar-test/*.aar; do
    [ -e "$t/aar-main/$(basename "$a")" ] && continue
    unzip -qo -j "$a" classes.jar -d $t/aar-test-classes
    unzip -qo $t/aar-test-classes/classes.jar -d $t/test-classes
  done
  exit 0
fi

rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes
res=() pkgs=()
for a in $t/aar-main/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads no <id name=…/> in values.xml
    find "$d/res" -name 'values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
# the app's own R.java is hand-written
rm $t/generated-sources/r/de/renvodor/display/R.java
