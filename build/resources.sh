#!/bin/bash
# Build step run by Maven at generate-sources (see pom.xml):
# unpacks the AARs' classes onto the class path, jetifies the two AARs built on
# android.support, compiles all resources with one Debian aapt run (R of every
# package) and writes Robolectric's test_config.properties.
# Arguments: the files that list the runtime and the test AARs (':'-separated).
set -e
cd "$(dirname "$0")/.."
RUNTIME=$(cat "$1"); TEST=$(cat "$2")
T=$PWD/target
STAMP=$T/resources.stamp
OWN=()
# the app's own packages whose R the files use (their own, or the one they import)
for f in $(grep -rlE '\bR\.[a-z]+\.' src/main/java stubs 2>/dev/null); do
    pkg=$(sed -n 's/^import \([a-zA-Z0-9_.]*\)\.R;.*/\1/p' "$f" | head -1)
    [ -z "$pkg" ] && pkg=$(sed -n 's/^package \([a-zA-Z0-9_.]*\);.*/\1/p' "$f" | head -1)
    [ "$pkg" = "com.tordefen.mobile.shared" ] && continue
    OWN+=("$pkg")
done
OWN=($(printf '%s\n' "${OWN[@]}" | sort -u))
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "${OWN[*]}" ] \
    && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml build -newer "$STAMP" | head -1)" ]; then
    exit 0
fi
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

JETIFY_IN=()
unpack() { # aar, class directory
    local aar=$1 dir=$T/aars/$(basename "$1" .aar)
    case "$aar" in
        */materialedittext/*|*/slidinguppanel/*)
            JETIFY_IN+=("$aar" "$dir.jetified.aar") ;;
    esac
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    echo "$2" > "$dir/.target"
}
for aar in ${RUNTIME//:/ }; do unpack "$aar" "$T/classes"; done
for aar in ${TEST//:/ }; do
    case ":$RUNTIME:" in *":$aar:"*) ;; *) unpack "$aar" "$T/test-classes" ;; esac
done
if [ ${#JETIFY_IN[@]} -gt 0 ]; then
    mvn -q -f build/jetifier.xml dependency:build-classpath -Dmdep.outputFile="$T/jetifier-cp.txt"
    java -cp "$(cat "$T/jetifier-cp.txt")" build/Jetify.java "${JETIFY_IN[@]}"
    for ((i = 1; i < ${#JETIFY_IN[@]}; i += 2)); do
        dir=${JETIFY_IN[$i]%.jetified.aar}
        unzip -q -o "${JETIFY_IN[$i]}" -d "$dir"
    done
fi

RES=(); PACKAGES=()
for dir in "$T"/aars/*/; do
    dest=$(cat "$dir/.target")
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$dest" = "$T/classes" ] && PACKAGES+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" "${OWN[@]}" | sort -u | grep -v '^com.jalralin.mobile.myconnectedbike$' | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${RES[@]}" -A src/main/assets \
    --extra-packages "$EXTRA" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" com.jalralin.mobile.myconnectedbike \
    > "$T/test-classes/com/android/tools/test_config.properties"
echo "${OWN[*]}" > "$STAMP"
