#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) once the AARs are copied to target/aar: unpacks
# each, puts its classes in target/classes and links the app's and the AARs' resources with
# Debian's aapt, giving every R class and target/res.apk, the resource apk that Robolectric loads.
set -e
cd target
mkdir -p classes r
res=(-S ../src/main/res)
pkgs=
for a in aar/*.aar; do
    d=${a%.aar}
    mkdir -p "$d" && (cd "$d" && jar xf "../${a#aar/}")
    [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
    pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/:\1/p' "$d/AndroidManifest.xml")
    [ -d "$d/res" ] || continue
    # Debian's aapt (v1) reads no <id name="…"/>
    find "$d/res" -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J r -F res.apk
javac -nowarn -d classes $(find r -name R.java)
