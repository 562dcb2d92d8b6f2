#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar,
# puts their classes on the class path, and links the app's and the AARs' resources with
# Debian's aapt into R.java and target/resources.ap_ (what Robolectric loads).
set -euo pipefail
cd "$(dirname "$0")/.."

T=target/aar
rm -rf "$T/x" target/assets
mkdir -p "$T/x" target/classes target/test-classes target/generated-sources/r target/assets

res_args=()
packages=()
for kind in main test; do
    [ "$kind" = main ] && dest=target/classes || dest=target/test-classes
    for aar in "$T/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        # The test folder holds the runtime AARs too: only the test-only ones are unpacked there.
        [ "$kind" = test ] && [ -e "$T/main/$(basename "$aar")" ] && continue
        d="$T/x/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null
        for jar in "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null
        done
        [ "$kind" = main ] || continue
        [ -d "$d/assets" ] && cp -r "$d/assets/." target/assets/
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            # aapt v1 reads neither <id name=".."/>, format= on android: attrs inside a
            # declare-styleable, nor a first use of an id as "@id/".
            find "$d/res" -path '*/values*/*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*"[[:space:]]*\(name="android:\)#<attr \1#g' {} +
            find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
            res_args+=(-S "$d/res")
            packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -A target/assets \
    --extra-packages "$extra" \
    -J target/generated-sources/r \
    -F target/resources.ap_

# The https stand-ins' key (stubs/outside/Outside.java): one certificate for every name in
# $names, made anew when the list changes, and a trust store holding it for the test JVM.
names="muslimsalat.com maps.googleapis.com"
if [ "$(cat target/outside-names 2>/dev/null)" != "$names" ]; then
    rm -f target/outside.p12 target/outside-trust.p12
    keytool -genkeypair -keystore target/outside.p12 -storetype PKCS12 -storepass galbevik -alias outside \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=outside stand-ins" \
        -ext "SAN=$(printf 'dns:%s,' $names | sed 's/,$//')"
    keytool -exportcert -keystore target/outside.p12 -storepass galbevik -alias outside -file target/outside.cer
    keytool -importcert -noprompt -keystore target/outside-trust.p12 -storetype PKCS12 -storepass galbevik \
        -alias outside -file target/outside.cer
    echo "$names" > target/outside-names
fi
