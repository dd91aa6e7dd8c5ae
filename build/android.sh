#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run in generate-sources (see pom.xml):
# unpack the support AARs onto the class path, build the bundled SQLite databases from
# src/main/sql, link the resources with Debian's aapt (R.java and a resource apk holding the
# assets), and tell Robolectric where the manifest and the resource apk are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=() packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$T/aar/$name"
    case $name in androidx.test.*) dest="$T/test-classes" ;; *) dest="$T/classes" ;; esac
    [ -f "$T/aar/$name/classes.jar" ] && unzip -qo "$T/aar/$name/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ -d "$T/aar/$name/res" ] && [ "$dest" = "$T/classes" ]; then
        res+=(-S "$T/aar/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$name/AndroidManifest.xml" | head -1)")
    fi
done

[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
for sql in src/main/sql/*.sql; do
    sqlite3 "$T/assets/$(basename "$sql" .sql)" < "$sql"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$extra" -I "$FRAMEWORK" -A "$T/assets" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.nortatra.lightmandalasaurora
PROPS
