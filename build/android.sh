#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin
# copied into target/aar/<scope>/, links the app's resources with theirs through Debian's aapt
# into target/resources.ap_ and R classes, puts the AARs' classes on the class path, and builds
# the abpos stand-in library (stubs/abpos) for this machine.
set -euo pipefail
java_home="$1"
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for scope_dir in "$target"/aar/*/; do
  scope=$(basename "$scope_dir")
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    out="$target/aar-unpacked/$scope/$(basename "$aar" .aar)"
    mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    classes_out="$target/classes"
    [ "$scope" = test ] && classes_out="$target/test-classes"
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes_out"
    done
    if [ -d "$out/res" ] && [ "$scope" != test ]; then
      # aapt v1 does not know the <id name="x"/> shorthand.
      find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$out/res")
      pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

if [ -f stubs/abpos/abpos.c ]; then
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/libabpos.so" stubs/abpos/abpos.c
fi
