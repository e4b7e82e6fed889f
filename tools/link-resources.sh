#!/usr/bin/env bash
# The part of an Android Gradle build that Maven lacks, run by pom.xml before compiling:
# unpacks the AARs and jars that Maven copied to target/aar, puts their classes on the class path
# (target/classes), and links the app's res, Capacitor's res and the AARs' res, with the assets,
# into one resource apk (target/resources.apk) with Debian's aapt, writing R for the library packages.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android

# Unpacks a jar, or an AAR and its jars, into the classes folder $2.
unpack() {
    local lib=$1 classes=$2 jar
    mkdir -p "$classes"
    if [ "${lib%.jar}" != "$lib" ]; then
        unzip -qqo "$lib" -d "$classes"
        return
    fi
    rm -rf "${lib%.aar}"
    unzip -qqo "$lib" -d "${lib%.aar}"
    for jar in "${lib%.aar}"/classes.jar "${lib%.aar}"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes"
    done
    rm -f "$classes"/module-info.class
}

# Robolectric's own androidx.test:monitor is an AAR too.
for lib in "$out"/test-aar/*.aar; do unpack "$lib" "$out/test-classes"; done
for lib in "$out"/aar/*.aar "$out"/aar/*.jar; do
    unpack "$lib" "$out/classes"
    dir=${lib%.aar}
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 reads <item type="id"/>, not the <id/> tag.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A "$cap/assets" \
    -I "$out"/link/android-all-*.jar \
    --extra-packages "$packages" \
    -J "$out/generated-sources/r" -F "$out/resources.apk"
# The app keeps its own R.java.
rm "$out/generated-sources/r/com/renlebex/app/R.java"
