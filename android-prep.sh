#!/usr/bin/env bash
# Build step run by maven-antrun-plugin in phase validate (see pom.xml), from the project root.
# Maven resolves the AARs but puts none on a class path, so this script:
#  1. unpacks every AAR and its classes.jar into target/classes (compile and test class paths);
#  2. links src/main/res with every AAR's res through Debian's aapt into target/ixdetec.apk,
#     the binary resources Robolectric loads (src/test/resources/com/android/tools/test_config.properties);
#  3. compiles the R classes aapt generates, before Kotlin;
#  4. makes the stand-in server's RSA keystore, which is also the test JVM's trust store.
# Usage: android-prep.sh <deps.properties from echoproperties> <keystore> <password>
set -euo pipefail
props=$1 keystore=$2 password=$3
out=target/aar gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes

res=() pkgs=()
for aar in $(sed -n 's/^[^=]*\\:aar=//p' "$props" | sort -u); do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 rejects <id name=…/> in values files.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/ixdetec.apk
javac -nowarn -d target/classes $(find "$gen" -name '*.java')

if [ ! -f "$keystore" ]; then
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias stub \
        -dname CN=push.example -ext san=dns:push.example,dns:app.example \
        -keystore "$keystore" -storetype PKCS12 -storepass "$password" -keypass "$password"
fi
