#!/usr/bin/env bash
# Unpacks the androidx AARs and jars that Coursier resolved onto the class paths, then links the
# app's and the AARs' resources with Debian's aapt into one apk, with an R class for each package.
# Arguments: main class path, main+test class path (both as Coursier prints them), framework-res.apk
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
stamp="$t/aars.stamp"
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$1|$2" ] && [ "$t/autostop.apk" -nt src/main/AndroidManifest.xml ] \
    && [ -z "$(find src/main/res -newer "$t/autostop.apk")" ]; then
  exit 0
fi
rm -rf "$t/aars" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack_jar() { # jar, destination
  unzip -qo "$1" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' '*Main/*' '*.anchor/*' -d "$2"
}
unpack() { # file, class destination, resource folder or ""
  local f=$1 dest=$2 res=$3
  case "$f" in
    *.aar)
      local name; name=$(basename "$f" .aar)
      local x="$t/aars/$name"
      mkdir -p "$x"
      unzip -qo "$f" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$x" 2>/dev/null || true
      for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unpack_jar "$j" "$dest"; done
      if [ -n "$res" ] && [ -d "$x/res" ]; then echo "$x" >> "$res"; fi ;;
    *.jar) unpack_jar "$f" "$dest" ;;
  esac
}

IFS=: read -ra main <<< "$1"
IFS=: read -ra all <<< "$2"
: > "$t/aars/list"
for f in "${main[@]}"; do unpack "$f" "$t/classes" "$t/aars/list"; done
for f in "${all[@]}"; do
  case ":$1:" in *":$f:"*) ;; *) unpack "$f" "$t/test-classes" "" ;; esac
done

# aapt1 can't read two things in today's AARs: the <id> tag and the API 31 attribute lStar.
res_args=(-S src/main/res)
pkgs=()
while read -r x; do
  find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  find "$x/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' {} +
  res_args+=(-S "$x/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done < "$t/aars/list"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$3" \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/autostop.apk"
# The app's own R.java is committed; aapt's is kept aside for the test that compares the ids.
mv "$t/generated-sources/r/com/jalrabex/app/R.java" "$t/R.aapt.java"
echo "$1|$2" > "$stamp"
