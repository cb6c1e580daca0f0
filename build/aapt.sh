#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their
# resources are compiled with the app's own by aapt, which writes the R classes to $1 and the
# resource package (with the assets) to target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
aars=target/aar
classes=target/classes
mkdir -p "$out" "$classes"
res=()
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 1 rejects these forms that newer AARs use
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$out" -F target/app.ap_
# Robolectric lists an asset folder's subfolders only when the package holds entries for them.
(cd src/main && find assets -mindepth 1 -type d -printf '%p/\n' | xargs -r zip -q ../../target/app.ap_)
