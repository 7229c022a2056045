#!/usr/bin/env bash
# 1. Unzips every AAR in AAR_DIR/main and AAR_DIR/test into a directory of the same name
#    (AndroidManifest.xml, classes.jar, libs/, res/, assets/ ...).
# 2. Compiles the app's resources together with the resources of every main AAR with
#    Debian's aapt (v1), producing
#      - R.java for the app package and for every library package (--extra-packages)
#      - the binary resource apk that Robolectric loads (android_resource_apk)
#
# usage: aapt-package.sh AAR_DIR MANIFEST APP_RES FRAMEWORK_APK GEN_DIR OUT_APK
set -euo pipefail

aar_dir=$1 manifest=$2 app_res=$3 framework=$4 gen_dir=$5 out_apk=$6

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res" >&2; exit 1; }

shopt -s nullglob
for aar in "$aar_dir"/main/*.aar "$aar_dir"/test/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
done
# aapt v1 does not know the values shorthand <id name="x"/> (lifecycle >= 2.3, savedstate >= 1.1 ...)
lib_res=("$aar_dir"/main/*/res)
[ ${#lib_res[@]} -gt 0 ] && find "${lib_res[@]}" -path '*/values*' -name '*.xml' -exec \
  sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

args=(package -f -m --auto-add-overlay
      -M "$manifest" -I "$framework" -F "$out_apk" -J "$gen_dir"
      -S "$app_res")        # the first -S wins: app resources override library ones
app_assets=$(dirname "$manifest")/assets
[ -d "$app_assets" ] && args+=(-A "$app_assets")
packages=()
for lib in "$aar_dir"/main/*/; do
  lib=${lib%/}
  [ -d "$lib/res" ] && args+=(-S "$lib/res")
  [ -d "$lib/assets" ] && args+=(-A "$lib/assets")
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
[ -n "$extra" ] && args+=(--extra-packages "$extra")

rm -rf "$gen_dir"; mkdir -p "$gen_dir" "$(dirname "$out_apk")"
echo "aapt ${args[*]}" > "$(dirname "$out_apk")/aapt-command.txt"
aapt "${args[@]}"
echo "aapt: $(find "$gen_dir" -name R.java | wc -l) R.java files, resource apk $out_apk"
