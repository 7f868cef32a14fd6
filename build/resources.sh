#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, links the resources with
# Debian's aapt (R classes and the resource apk that Robolectric loads) and makes the key of the ads
# backend stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r
res=() pkgs=(com.adsplatform)
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/classes
    if [[ $aar == $t/aars/test/* ]]; then
        [ -e "$t/aars/main/$name.aar" ] && continue
        out=$t/test-classes
    fi
    dir=$t/aar/$name
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ $out = $t/classes ] || continue
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/app.ap_
if [ ! -e $t/backend.p12 ]; then
    keytool -genkeypair -keystore $t/backend.p12 -storetype PKCS12 -storepass changeit -alias backend \
        -keyalg RSA -dname CN=ads-backend.example -ext SAN=dns:ads-backend.example,dns:server.example \
        -validity 3650 >/dev/null 2>&1
fi
