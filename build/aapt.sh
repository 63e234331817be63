#!/bin/bash
# Run by Maven (generate-sources) after it copied the AARs to target/aar: unpacks each AAR's
# classes into target/classes and its res beside it, then Debian's aapt makes the R classes
# (target/r) and the resources apk (target/res.apk) that Robolectric loads.
set -e
cd target
rm -rf aar-res r && mkdir -p aar-res r classes
res=() pkgs=()
for aar in aar/*.aar; do
  dir=aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || [ $? = 11 ] # 11: no res
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  # Android 10's aapt takes no <id> tag in values files
  grep -rl --include='*.xml' '<id name=' "$dir" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J r -F res.apk
