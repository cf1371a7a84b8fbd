#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs that the pom resolves (main ones into target/classes,
# test-only ones into target/test-classes), then has aapt make R and the resource apk.
set -e
u=target/aar gen=target/generated-sources/r
rm -rf $u $gen && mkdir -p $u $gen target/classes target/test-classes
res=() packages=() n=0
for aar in $(tr ':' ' ' < target/aar-test.txt); do
  d=$u/$((n++)) out=target/test-classes
  grep -qF "$aar" target/aar-main.txt && out=target/classes
  unzip -qo "$aar" -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [ -d $d/res ] && res+=(-S $d/res)
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/app.apk
