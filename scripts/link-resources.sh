#!/usr/bin/env bash
# Build step that Maven runs (generate-sources): unpacks the AARs that dependency:copy-dependencies
# put in target/aar (their classes into target/classes), then links the app's, Capacitor's and the
# AARs' res with Debian's aapt into target/resources.ap_ and the library R classes into target/r.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/r
mkdir -p target/classes target/r
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../../$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd target/classes && jar xf "../../$jar")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    # aapt v1 knows neither android:lStar (API 31) nor aapt2's <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J target/r -F target/resources.ap_
# The app keeps its own hand-written R.java.
rm target/r/id/torvoro/app/R.java
