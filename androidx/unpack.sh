#!/bin/bash
# Puts each copied AAR's classes into target/classes, and its res and manifest into target/aar/NAME.
set -e
# unzip exits 11 when a pattern matches nothing: an AAR without res, a classes.jar with no classes.
cd "$(dirname "$0")/target"
mkdir -p classes aar
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  rm -rf "aar/$n"; mkdir -p "aar/$n"
  unzip -q -o "$f" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "aar/$n" || [ $? = 11 ]
  unzip -q -o "aar/$n/classes.jar" -d classes -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]
done
# Debian's aapt (aapt1) knows ids only as <item type="id">, not as the <id> tag that AARs now use.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
# Its framework-res.apk (Android 10) has no android:lStar (API 31), which core's styleable names.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
