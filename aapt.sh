#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (cwd = project basedir), after
# maven-dependency-plugin copied the AAR files into target/aar/{main,test}/.
# 1. puts each AAR's classes.jar + libs/*.jar contents on the class path
#    (target/classes for main AARs, target/test-classes for test-only AARs);
# 2. runs aapt over app + AAR resources -> target/resources.ap_ and R.java for the
#    app package and every AAR package; 3. writes Robolectric's test_config.properties.
# Resources feed only the JVM tests: no APK is built here.
set -euo pipefail
T=target; R=$T/generated-sources/r; FW=/usr/share/android-framework-res/framework-res.apk
# nothing changed since the last run (resources, manifest, AARs): keep its output
stamp=$T/resources.ap_
if [ -f $stamp ] && [ -f $T/test-classes/com/android/tools/test_config.properties ] && [ -d "$R" ] && \
   [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aar -newer $stamp -print -quit 2>/dev/null)" ]; then exit 0; fi
rm -rf "$R"; mkdir -p "$R" $T/test-manifest $T/classes $T/test-classes/com/android/tools
res=(); pkgs=(); test_activities=
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for a in $T/aar/$scope/*.aar; do
    d=${a%.aar}/; rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    # tests only: <activity> entries of test AARs (e.g. ui-test-manifest's ComponentActivity),
    # the one piece of library-manifest merging that Robolectric needs here
    [ $scope = test ] && test_activities+=$(perl -0777 -ne 'print "$1\n" while /(<activity\b[^>]*\/>|<activity\b[^>]*[^\/]>.*?<\/activity>)/sg' "$d"AndroidManifest.xml)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
    [ -d "$d"res ] || continue
    res+=(-S "$d"res)
    # framework-res.apk is API 29: it cannot link resources qualified for API 30+
    find "$d"res -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    # android:lStar (API 31) is referenced from androidx.core's ColorStateListItem styleable
    find "$d"res -path '*/values*/*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    # aapt2-only shorthand <id name="x"/> -> aapt1 form
    find "$d"res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  done
done
# manifest for the test resource apk: app manifest + test AARs' activities
A="$test_activities" perl -0777 -pe 's#</application>#$ENV{A}\n</application>#' src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 35 \
  -M $T/test-manifest/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FW" \
  -J "$R" --extra-packages "$extra" -F $T/resources.ap_
# androidx.core code reads R.styleable.ColorStateListItem_android_lStar (dropped above): alias it to
# the index of app:lStar, the attribute it falls back to when android:lStar is absent
find "$R" -name R.java -exec sed -i -E 's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ru.privador.dpc
P
