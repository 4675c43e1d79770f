#!/usr/bin/env bash
# Makes what Gradle's Android plugin would: unpacks the AARs' classes, relinks the Kotlin Android Extensions
# plugin and koi to this build (jarjar), and generates R and the resource table with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
rm -rf $T/aar $T/android-classes && mkdir -p $T/aar $T/android-classes $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
jarjar() { java -cp "$T/tools/*" org.pantsbuild.jarjar.Main process "$1" "$2" "$3"; }
printf 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1\n' > $T/kae.rules
jarjar $T/kae.rules $T/tools-in/kotlin-android-extensions.jar $T/kae.jar
printf 'rule android.support.v4.app.Fragment* androidx.fragment.app.Fragment@1\nrule android.support.v4.app.NotificationCompat** androidx.core.app.NotificationCompat@1\n' > $T/support.rules
res=() pkgs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    [[ $n == core-0.5.4 ]] && { jarjar $T/support.rules "$j" "$j.x"; mv "$j.x" "$j"; }
    unzip -qo "$j" -x 'META-INF/*.kotlin_module' -d $T/android-classes
    for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
      mkdir -p $T/android-classes/META-INF; unzip -p "$j" "$m" > "$T/android-classes/META-INF/$n-$(basename "$m")"
    done
  done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cp -r $T/android-classes/. $T/classes/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "store.dpos.com.chattyvespa$(printf ':%s' "${pkgs[@]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
P=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=store.dpos.com\n' \
  "$P/src/main/AndroidManifest.xml" "$T/resources.ap_" "$P/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
