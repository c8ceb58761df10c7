#!/usr/bin/env bash
# Makes every R class and the resource package with Debian's aapt, and puts each AAR's classes
# into this module's classes. Called by the build with the module's target folder.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  [ -d "$aars/$name" ] || { mkdir -p "$aars/$name" && unzip -qo "$file" -d "$aars/$name"; }
done
mkdir -p "$target/generated-sources/r" "$target/classes"
res_args=(-S "$root/commonhealthclient/src/main/res" -S "$root/common/src/main/res")
packages=org.bralaren.android.common
for aar in "$aars"/*/; do
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/MANIFEST.MF')
  if [ -d "$aar/res" ]; then
    # aapt v1 does not take <id name="x"/>.
    find "$aar/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
  fi
done
cp "$root/commonhealthclient/src/main/AndroidManifest.xml" "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$target/generated-sources/r" -M "$target/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -F "$target/resources.ap_"
