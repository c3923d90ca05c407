#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (called by pom.xml in generate-sources):
# unpacks each library that build-tools/android-libs/pom.xml brings (AAR classes and jars) into target/classes, runs Debian's aapt over the app's res and every AAR's res
# (R for the app and each library package, compiled into target/classes, and the resource apk), and writes Robolectric's test_config.properties.
set -euo pipefail
base="$1"; target="$2"; aars="$target/aars"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/android"
res_args=(); packages=()
unpack_classes() { unzip -qo "$1" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]; }  # 11: nothing but META-INF
for jar in "$target"/android-libs/*.jar; do case "$(basename "$jar")" in kotlin-*) ;; *) unpack_classes "$jar";; esac; done
for aar in "$target"/android-libs/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$aars/$name" ] || { mkdir -p "$aars/$name" && unzip -qo "$aar" -d "$aars/$name"; }
done
for dir in "$aars"/*/; do
  [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unpack_classes "$lib"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/android/resources.ap_"
find "$target/generated-sources/r" -name R.java > "$target/android/r-sources.txt"
javac -nowarn -d "$target/classes" @"$target/android/r-sources.txt"
# The native SecureStore stand-in that App loads (System.loadLibrary), built for this machine.
if [ -f "$base/stubs/securestore/SecureStore.c" ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$target/native"
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libSecureStore.so" "$base/stubs/securestore/SecureStore.c"
fi
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.brivarex.chat
PROPS
