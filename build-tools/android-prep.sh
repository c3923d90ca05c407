#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (called by pom.xml in generate-sources):
# unpacks each library that build-tools/android-libs/pom.xml brings (AAR classes and jars) into target/classes, runs Debian's aapt over the app's res and every AAR's res
# (R for the app and each library package, compiled into target/classes, and the resource apk), and writes Robolectric's test_config.properties.
set -euo pipefail
base="$1"; target="$2"; aars="$target/aars"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/android"
res_args=(); packages=()
unpack_classes() {  # the classes and the Kotlin module files (top-level functions); unzip's 11: none of those in it
  unzip -qo "$1" -x 'META-INF/*' -d "${2:-$target/classes}" || [ $? -eq 11 ]
  unzip -qo "$1" 'META-INF/*.kotlin_module' -d "${2:-$target/classes}" || [ $? -eq 11 ]
}
# Plain jars that pom.xml already puts on the class path (in the versions the app uses) are left out here.
for jar in "$target"/android-libs/*.jar; do
  case "$(basename "$jar")" in kotlin-*|gson-*|rxjava-*|dagger-*|javax.inject-*|reactive-streams-*) ;; *) unpack_classes "$jar";; esac
done
for aar in "$target"/android-libs/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$aars/$name" ] || { mkdir -p "$aars/$name" && unzip -qo "$aar" -d "$aars/$name"; }
done
mkdir -p "$target/test-classes"
for dir in "$aars"/*/; do
  case "$(basename "$dir")" in monitor-*|espresso-*) unpack_classes "$dir/classes.jar" "$target/test-classes"; continue;; esac
  [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unpack_classes "$lib"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
run_aapt() {
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$1" "${@:2}" "${res_args[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/android/resources.ap_"
}
if [ "${3:-}" != "dev" ]; then
  run_aapt "$base/src/main/res"
else
  # Development builds (build-tools/errors.sh) go on past resources that another part is still writing: on a copy of
  # the res folder, a file with an error of its own is set aside, and each resource a file names that doesn't exist
  # (yet) gets a placeholder; all in the build directory only.
  dev="$target/dev-res"; rm -rf "$dev" "$target/dev-main-res"; cp -r "$base/src/main/res" "$target/dev-main-res"
  mkdir -p "$dev/values" "$dev/layout"; : > "$target/android/missing-body"
  for attempt in $(seq 1 12); do
    { echo '<resources>'; sort -u "$target/android/missing-body"; echo '</resources>'; } > "$dev/values/missing.xml"
    if run_aapt "$target/dev-main-res" -S "$dev" 2> "$target/android/aapt.log"; then break; fi
    sed 's/^/[dev res] /' "$target/android/aapt.log" >&2
    missing=$(grep -o "with value '@[a-z]*/[A-Za-z0-9_.]*'" "$target/android/aapt.log" | sed "s/.*'@\(.*\)'/\1/" | sort -u || true)
    broken=$(grep -v "No resource found" "$target/android/aapt.log" | grep -o "$target/dev-main-res/[^:]*" | sort -u || true)
    [ -z "$missing$broken" ] && exit 1
    for f in $broken; do rm -f "$f"; done
    for m in $missing; do type=${m%%/*}; name=${m#*/}
      case $type in
        color|drawable|mipmap) echo "    <item type=\"$type\" name=\"$name\">#808080</item>";;
        dimen) echo "    <dimen name=\"$name\">8dp</dimen>";;
        string) echo "    <string name=\"$name\">$name</string>";;
        style) echo "    <style name=\"$name\"/>";;
        id) echo "    <item type=\"id\" name=\"$name\"/>";;
        layout) echo '<FrameLayout xmlns:android="http://schemas.android.com/apk/res/android" android:layout_width="match_parent" android:layout_height="match_parent"/>' > "$dev/layout/$name.xml";;
      esac
    done >> "$target/android/missing-body"
  done
fi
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
