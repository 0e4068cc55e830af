#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin (copy-dependencies,
# includeTypes=aar) has copied every AAR into $BUILD_DIR/aar/main (runtime graph) and
# $BUILD_DIR/aar/test (androidx.test:*, test scope only).
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) / target/test-classes (test)
#  2. aapt (v1, Debian) links app res + Capacitor res + every AAR's res against API-29
#     framework-res.apk -> R.java for the app and every library package, and a resource apk
#     (with merged assets) that Robolectric loads through test_config.properties.
set -euo pipefail
: "${BUILD_DIR:?}" "${APP_DIR:?}" "${APP_PACKAGE:?}" "${CAPACITOR_DIR:?}" "${FRAMEWORK_RES:?}"
MATERIAL_ICONS_TTF=/usr/share/fonts/truetype/material-design-icons-iconfont/MaterialIcons-Regular.ttf

AAR_MAIN="$BUILD_DIR/aar/main"
AAR_TEST="$BUILD_DIR/aar/test"
OUT="$BUILD_DIR/android"
GEN="$BUILD_DIR/generated-sources/r"

command -v aapt >/dev/null || { echo "aapt not found: run scripts/install-build-deps.sh" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
[ -f "$MATERIAL_ICONS_TTF" ] || { echo "$MATERIAL_ICONS_TTF missing: apt-get install fonts-material-design-icons-iconfont" >&2; exit 1; }
[ -d "$CAPACITOR_DIR/src/main/java" ] || { echo "$CAPACITOR_DIR missing: run npm ci" >&2; exit 1; }

rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/assets" "$GEN" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes"

# --- 0. explode each AAR into <dir>/<group.artifact-version>/ -----------------------------
explode() { # <dir with *.aar>
  local a
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    rm -rf "${a%.aar}" && mkdir -p "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
    # aapt2-only shorthand <id name="x"/> -> aapt v1's <item type="id" name="x"/>
    if [ -d "${a%.aar}/res" ]; then
      find "${a%.aar}/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
}
explode "$AAR_MAIN"
[ -d "$AAR_TEST" ] && explode "$AAR_TEST"

# --- 1. AAR classes onto the class path -------------------------------------------------
unpack_classes() { # <aar-root> <dest>
  local d j
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
unpack_classes "$AAR_MAIN" "$BUILD_DIR/classes"
[ -d "$AAR_TEST" ] && unpack_classes "$AAR_TEST" "$BUILD_DIR/test-classes"

# --- 2. resources -----------------------------------------------------------------------
# -S order = precedence: app first, then Capacitor, then the libraries.
res_args=(-S "$APP_DIR/res" -S "$CAPACITOR_DIR/src/main/res")
packages=(com.getcapacitor.android)   # Capacitor's namespace (set in its build.gradle, not its manifest)
for d in "$AAR_MAIN"/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    res_args+=(-S "${d}res")
  fi
  # an R class only for libraries that declare resources (non-empty R.txt)
  if [ -s "${d}R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  [ -d "${d}assets" ] && cp -r "${d}assets/." "$OUT/assets/"
done
cp -r "$CAPACITOR_DIR/src/main/assets/." "$OUT/assets/"
[ -d "$APP_DIR/assets" ] && cp -r "$APP_DIR/assets/." "$OUT/assets/"
# the bottom navigation's icon font: a copy of Debian's Material Icons (fonts-material-design-icons-iconfont)
mkdir -p "$OUT/assets/fonts"
cp "$MATERIAL_ICONS_TTF" "$OUT/assets/fonts/MaterialIcons-Regular.ttf"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$APP_PACKAGE" | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$APP_DIR/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  -A "$OUT/assets" \
  -J "$GEN" \
  --custom-package "$APP_PACKAGE" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

echo "android-prepare: $(( ${#res_args[@]} / 2 )) res dirs, R for $APP_PACKAGE:$extra"
