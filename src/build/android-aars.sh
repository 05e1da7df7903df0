#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aars/{main,test} into what the Android
# Gradle plugin would make:
#  - classes.jar (and libs/*.jar) of every main AAR  -> target/classes       (on every class path)
#  - classes.jar of AARs only the tests use          -> target/test-classes  (test class path only)
#  - a merged manifest (merge-manifest.py)                                    -> target/android/AndroidManifest.xml
#  - the compiled resources apk Robolectric reads in binary resource mode    -> target/android/resources.ap_
#  - the app's assets                                                        -> target/android/assets
#  - R.java of the app (aapt) and a non-transitive R.java per library package (gen-lib-r.py from each R.txt)
#                                                                             -> target/generated-sources/r
# usage: android-aars.sh TARGET_DIR APP_PACKAGE FRAMEWORK_RES_APK
set -euo pipefail
target=$1; app_pkg=$2; framework=$3
basedir=$(cd "$target/.." && pwd)
aars=$target/aars; out=$target/android
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$out/assets"
# the app's assets (src/main/assets), as the Android Gradle plugin merges them
[ ! -d "$basedir/src/main/assets" ] || cp -r "$basedir/src/main/assets/." "$out/assets/"

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

# Skip all work when neither the AAR set nor the app's res/assets/manifest changed.
stamp=$( (ls "$aars/main" "$aars/test"; md5sum "$0"; find "$basedir/src/main/res" "$basedir/src/main/assets" "$basedir/src/main/AndroidManifest.xml" -type f -printf '%p %T@\n' | sort) | md5sum | cut -c1-32)
if [ -f "$out/stamp" ] && [ "$(cat "$out/stamp")" = "$stamp" ] && [ -f "$out/resources.ap_" ] && [ -d "$target/classes/androidx" ]; then
  echo "android-aars: up to date"; exit 0
fi

extract() {  # dir dest
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qqo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || [ $? -eq 11 ]   # 11: nothing matched -x
    # An alias AAR (org.jetbrains.compose.*) holds an empty kotlin_module under the name of the androidx
    # one it stands for; the fuller one stays, or the compiler finds no top-level functions (remember ...)
    unzip -qqo "$j" 'META-INF/*.kotlin_module' -d "$aars/km" 2>/dev/null || true; mkdir -p "$2/META-INF"
    for m in "$aars"/km/META-INF/*.kotlin_module; do
      [ -f "$m" ] || continue
      t=$2/META-INF/${m##*/}
      [ -f "$t" ] && [ "$(stat -c%s "$t")" -ge "$(stat -c%s "$m")" ] || cp "$m" "$t"
    done
    rm -rf "$aars/km"
  done
}

res_args=(); pkgs=(); lib_r=(); manifests=()
add_res() {  # dir
  local d=$1 p
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AARs are written for aapt2; aapt 1 (Debian's) wants <item type="id"> instead of <id>, and its
    # framework-res.apk is API 29, which lacks android:lStar (API 31, used by androidx.core's ColorStateListItem)
    sed -i -E '/<attr name="android:lStar"\s*\/>/d; s#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
      "$d"/res/values*/*.xml 2>/dev/null || true
    res_args+=(-S "$d/res")
  fi
  manifests+=("$d/AndroidManifest.xml")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p") && [ -f "$d/R.txt" ] && lib_r+=("$p=$d/R.txt")
  return 0
}

# unzip each AAR once into $aars/x/<name>/
rm -rf "$aars/x"; mkdir -p "$aars/x"
for f in "$aars"/main/*.aar "$aars"/test/*.aar; do
  n=$(basename "$f" .aar); [ -d "$aars/x/$n" ] && continue
  unzip -qo "$f" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' 'res/*' -d "$aars/x/$n" 2>/dev/null || true
done
for f in "$aars"/main/*.aar; do d=$aars/x/$(basename "$f" .aar); extract "$d" "$target/classes"; add_res "$d"; done
for f in "$aars"/test/*.aar; do n=$(basename "$f" .aar)
  [ -f "$aars/main/$n.aar" ] && continue
  d=$aars/x/$n; extract "$d" "$target/test-classes"; add_res "$d"
done

rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
# merged manifest (test AARs included: ui-test-manifest declares ComponentActivity for createComposeRule)
python3 "$basedir/src/build/merge-manifest.py" "$basedir/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml" "${manifests[@]}"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" \
  -S "$basedir/src/main/res" "${res_args[@]}" \
  -A "$out/assets" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  --output-text-symbols "$out" \
  -F "$out/resources.ap_"
{ set +x; } 2>/dev/null
# the first commit ships R for the app's package (src/main/java/${app_pkg//.//}/R.java, ids kept by
# res/values/public.xml): aapt's copy is not compiled beside it
rm -f "$target/generated-sources/r/${app_pkg//.//}/R.java"
python3 "$basedir/src/build/gen-lib-r.py" "$out/R.txt" "$target/generated-sources/r" "${lib_r[@]}"
echo "$stamp" > "$out/stamp"
