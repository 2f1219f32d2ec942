#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources. maven-dependency-plugin:copy-dependencies (initialize)
# has already put every AAR (direct + transitive) into target/aar/main (runtime scope) and target/aar/all (test scope).
#  - unzips each AAR to target/aar/x/<name>/
#  - classes.jar (+ libs/*.jar) of runtime AARs -> target/classes, of test-only AARs -> target/test-classes
#    (both dirs are on the javac/kotlinc/surefire class paths without further configuration)
#  - aapt over src/main/res + each AAR's res: R.java for the app + every library package, binary resources.ap_
#  - writes com/android/tools/test_config.properties for Robolectric 4.18.1, which reads exactly three keys:
#    android_merged_manifest, android_resource_apk, android_custom_package (assets travel inside the apk via -A)
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK_RES=$3
AAR=$TARGET/aar
X=$AAR/x
GEN=$TARGET/generated-sources/r
ROBO=$TARGET/generated-test-resources/robolectric/com/android/tools
mkdir -p "$X" "$TARGET/classes" "$TARGET/test-classes" "$GEN" "$ROBO"

# the sources compiled: src/main/java and the stand-ins in stubs/java, less the files named in build/excluded.txt
SRC=$TARGET/src-main
rm -rf "$SRC"; mkdir -p "$SRC"
cp -r "$BASE/src/main/java/." "$SRC"
[[ -d $BASE/stubs/java ]] && cp -r "$BASE/stubs/java/." "$SRC"
for ex in "$BASE/build/excluded.txt" ${EXTRA_EXCLUDES:-}; do [[ -f $ex ]] && sed -e 's/#.*//' -e '/^[[:space:]]*$/d' "$ex" | while read -r f; do rm -f "$SRC/$f"; done; done

STAMP=$TARGET/aar.stamp
if [[ -f $STAMP && -f $TARGET/resources.ap_ ]] && [[ -z $(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/pom.xml" "$BASE/build" "$BASE/src/main/assets" "$AAR/all" -newer "$STAMP" -print -quit) ]]; then
  exit 0
fi

unz() { # unz ZIP DESTDIR
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}
# AARs are built for aapt2; rewrite the few aapt2-only spellings that Debian's aapt (v1) rejects
fix_res() {
  [[ -d $1/res ]] || return 0
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d'      # API 31 attr (androidx.core >= 1.7.0); see lStar fix below
}
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

APP_PKG=$(manifest_pkg "$BASE/src/main/AndroidManifest.xml")
RES_ARGS=(); PKGS=()
for f in "$AAR"/all/*.aar; do
  n=$(basename "$f" .aar); d=$X/$n
  if [[ ! -d $d || $f -nt $d ]]; then rm -rf "$d"; mkdir -p "$d"; unz "$f" "$d"; fix_res "$d"; fi
  if [[ -f $AAR/main/$n.aar ]]; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  [[ -f $d/classes.jar ]] && unz "$d/classes.jar" "$dest"
  for j in "$d"/libs/*.jar; do [[ -f $j ]] && unz "$j" "$dest"; done
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then RES_ARGS+=(-S "$d/res"); fi
  # every library with resources or with an R.txt (R class referring to its deps' resources) needs an R class
  if [[ -d $d/res || -s $d/R.txt ]]; then
    p=$(manifest_pkg "$d/AndroidManifest.xml"); [[ -n $p && $p != "$APP_PKG" ]] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
ASSET_ARGS=(); [[ -d $BASE/src/main/assets ]] && ASSET_ARGS=(-A "$BASE/src/main/assets")   # AAR assets/ would need merging first
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$TARGET/resources.ap_"

# androidx.core >= 1.7.0 code reads R.styleable.ColorStateListItem_android_lStar, whose attr was dropped above:
# alias it to the index of the library's own lStar attr (no-op with older core)
find "$GEN" -name R.java -print0 | xargs -0 -r sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/'
cat > "$ROBO/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PKG
PROPS
touch "$STAMP"
