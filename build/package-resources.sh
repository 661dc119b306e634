#!/bin/bash
# Packages src/main/res with the androidx aars' resources into the resource apk that Robolectric
# reads, with Debian's aapt (v1), and writes the androidx R classes. Called by pom.xml.
# usage: package-resources.sh <basedir> <target dir> <java home>
set -euo pipefail
base=$1 target=$2 jar=$3/bin/jar
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
res_args=() packages=()
for d in "$target"/aar/main/*.aar.d; do
  aar=${d%.d}
  (cd "$d" && "$jar" xf "$aar" res AndroidManifest.xml)
  if [[ -d $d/res ]]; then
    # aapt v1 reads an id only as <item type="id" .../>
    grep -rlZ '<id name=' "$d/res" | xargs -0 -r sed -i 's/<id name=\("[^"]*"\)[[:space:]]*\/>/<item type="id" name=\1\/>/g' || true
    res_args+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [[ -n $pkg ]] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
# the first commit's R classes stay the only ones of their packages
while IFS= read -r r; do
  rel=${r#"$base"/src/main/java/}
  rm -f "$gen/$rel"
done < <(find "$base/src/main/java" -name R.java)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.ai.ai_anura_android
PROPS
