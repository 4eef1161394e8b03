#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar/, puts their classes on the class paths, and runs Debian's aapt once over the app's
# and the libraries' resources. That gives R for every package and target/resources.ap_, the
# resource table (with the assets) that Robolectric loads.
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for scope in compile test; do
  [ -d "$T/aar/$scope" ] || continue
  case $scope in compile) dest="$T/classes" ;; *) dest="$T/test-classes" ;; esac
  for aar in "$T/aar/$scope"/*.aar; do
    x="$T/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # aapt 10 rejects <id name=.../> and the API-31 attribute android:lStar in library values.
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name=\([^>]*\)/>#<item type="id" name=\1/>#g' \
        -e 's#<id name=\([^>]*\)>#<item type="id" name=\1>#g' -e 's#</id>#</item>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_args+=(-S "$x/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages+=("$p")
  done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

# The manifest Robolectric reads: the app's, plus the ComponentActivity that the Compose test rule
# starts (what ui-test-manifest would merge).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/AndroidManifest-test.xml"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest-test.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.welviren.golfsimple
PROPS
