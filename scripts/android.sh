#!/bin/bash
# Build step run by Maven (generate-sources) after maven-dependency-plugin copied the AARs into
# target/aar/ (and the test AARs into target/aar-test/); each is unpacked beside it:
#  1. the sources to compile, in target/fuentes: src/main/java and the stand-ins of stubs/, less
#     the files the pom's <fuera> property leaves out (each waits for a class another issue adds);
#  2. each AAR's classes.jar: its classes in target/classes (main) or target/test-classes (test),
#     so they are on the compile and test class paths;
#  3. the libraries' res/ compiled with the app's by Debian's aapt into target/recursos.ap_, with
#     the R classes of the libraries' packages (the app's own R.java files are kept by hand);
#  4. the stand-ins of the native libraries x39jni, wg-go and x39wallet (stubs/) into target/lib/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${1:?framework-res.apk}
FUERA=${2:-}
JAVA_HOME=${3:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}

rm -rf "$T/fuentes"
mkdir -p "$T/fuentes" "$T/classes" "$T/test-classes"
cp -rs "$PWD/src/main/java/." "$T/fuentes/"
cp -rs "$PWD/stubs/livekit/." "$T/fuentes/"
cp -rs "$PWD/stubs/x39jni/java/." "$T/fuentes/"
for f in ${FUERA//,/ }; do
    rm -f "$T/fuentes/"$f
done

for a in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
    rm -rf "${a%.aar}"
    unzip -qo "$a" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "${a%.aar}" > /dev/null 2>&1 || [ $? -eq 11 ]
done
for d in "$T"/aar/*/; do
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
done
for d in "$T"/aar-test/*/; do
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/test-classes"; fi
done

# Debian's aapt (version 10) rejects <id name="…"/> and does not know android:lStar.
paquetes=()
res=()
for d in "$T"/aar/*/; do
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    if [ -n "$p" ]; then paquetes+=("$p"); fi
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$d/res")
    fi
done

# Its framework (API 29) lacks android:localeConfig and android:dataExtractionRules; Robolectric
# reads the whole manifest itself (src/test/resources/com/android/tools/test_config.properties).
mkdir -p "$T/aapt"
sed -e '/android:localeConfig=/d' -e '/android:dataExtractionRules=/d' \
    src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
    -F "$T/recursos.ap_" -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${paquetes[*]}")"
# The app's R is the hand-kept R.java of its packages.
rm -f "$T/generated-sources/r/io/livekit/android/sample/R.java"
cp -rs "$PWD/$T/generated-sources/r/." "$T/fuentes/"

mkdir -p "$T/lib"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    stubs/x39jni/x39jni.c -o "$T/lib/libx39jni.so"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    stubs/wg-go/wg-go.c -o "$T/lib/libwg-go.so"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    stubs/x39wallet/x39wallet.c -o "$T/lib/libx39wallet.so"
