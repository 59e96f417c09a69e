#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource package with aapt.
# Run by Maven (generate-sources) after copy-dependencies has copied the AARs to target/aars.
set -euo pipefail
out=target
res_args=()
packages=()
for scope in main test; do
  classes=$out/classes
  [ "$scope" = test ] && classes=$out/test-classes
  mkdir -p "$classes"
  [ -d "$out/aars/$scope" ] || continue
  while IFS= read -r aar; do
    dir=$out/aar-unpacked/$scope/${aar#$out/aars/$scope/}
    dir=${dir%.aar}
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
      done
    fi
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done < <(find "$out/aars/$scope" -name '*.aar' | sort)
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p $out/generated-sources/r
extra=$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J $out/generated-sources/r -F $out/jb4_mobile.ap_
