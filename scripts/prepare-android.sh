#!/usr/bin/env bash
# Android build steps that Maven lacks, run at generate-sources with the build folder
# as $1 and the project folder as $2:
# unpacks each AAR's classes onto the class path (test-scope AARs onto the test class path),
# builds the resource table and the library R classes with Debian's aapt, checks that the app's
# own R.java matches the ids aapt gives, and writes Robolectric's test config.
set -euo pipefail
T=$(cd "$1" && pwd); B=$(cd "$2" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar; GEN=$T/generated-r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for scope in compile provided runtime test; do
  [ -d "$T/aars/$scope" ] || continue
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    n=$(basename "$aar" .aar); d=$X/$n
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # unzip exits 11 for a jar that holds only META-INF (nothing matched): not a failure.
      unzip -qo "$jar" -x "META-INF/*.kotlin_module" -d "$out" 2>/dev/null || [ $? -eq 11 ]
      # kotlinc needs every module's .kotlin_module file, so each keeps a name of its own.
      for m in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
        mkdir -p "$out/META-INF"; unzip -p "$jar" "$m" > "$out/META-INF/$n-$(basename "$m")"
      done
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 reads neither <id name=…/> nor android:lStar (API 31): both are rewritten, and
      # lStar becomes a local attribute, which keeps the R field name.
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
        -e 's/android:lStar=/app:android_lStar=/g' {} +
      { grep -rl 'app:android_lStar=' "$d/res" || true; } | xargs -r sed -i '0,/<selector /s//<selector xmlns:app="http:\/\/schemas.android.com\/apk\/res-auto" /'
      res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
aapt package -f --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$GEN" -F "$T/resources.ap_"
# The first commit's R.java stays the app's R: each of its ids must be the one aapt gave.
APP_R=$GEN/com/jalrelin/faction/R.java
for field in $(grep -o 'int [A-Za-z_]* = 0x[0-9a-f]*' "$B/src/main/java/com/jalrelin/faction/R.java" | awk '{print $2"="$4}'); do
  grep -q "int ${field%%=*}=${field#*=};" "$APP_R" || { echo "R.java id ${field} differs from aapt's"; exit 1; }
done
rm "$APP_R"
find "$GEN" -name R.java > "$T/r-sources.txt"
javac -nowarn -d "$T/classes" @"$T/r-sources.txt"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.jalrelin.faction
CFG
