#!/usr/bin/env bash
# Puts the Android libraries of android-libraries.txt on the class path: unzips their classes into
# target/classes, then makes the R classes and target/resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
L=target/libs C=target/classes
if [ ! -d $L/aar ]; then
  mkdir -p $L/aar $C
  deps=$(while IFS=: read -r g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android-libraries.txt)
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>" > $L/pom.xml
  mvn -q -B -f $L/pom.xml dependency:copy-dependencies -DoutputDirectory=jars
  while IFS=: read -r g a v t; do
    f=$L/jars/$a-$v.${t:-jar}
    if [ -z "$t" ]; then unzip -qo $f -d $C; continue; fi
    unzip -qo $f -d $L/aar/$g.$a
    [ -f $L/aar/$g.$a/classes.jar ] && unzip -qo $L/aar/$g.$a/classes.jar -d $C
  done < android-libraries.txt
  sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' $L/aar/*/res/values*/*.xml
fi
res=() pkgs=()
for d in $L/aar/*; do
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
rm -rf $L/gen && mkdir -p $L/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $L/gen -F target/resources.ap_
sed -i 's/\(.*\)ColorStateListItem_lStar\(=.*\)/&\n\1ColorStateListItem_android_lStar\2/' $L/gen/androidx/core/R.java
javac -nowarn -d $C $(find $L/gen -name R.java)
