#!/bin/bash
# Estrae dagli AAR copiati in target/aar le classi (in target/classes) e le risorse
# di appcompat-v7, poi genera R e l'apk delle risorse con l'aapt di Debian.
set -e
cd target
mkdir -p classes generated-sources/r
for a in aar/*.aar; do
  unzip -qo "$a" classes.jar -d "${a%.aar}"
  unzip -qo "${a%.aar}/classes.jar" -d classes
done
unzip -qo aar/appcompat-v7-*.aar 'res/*' -d aar/appcompat
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res -S aar/appcompat/res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F statusreader.ap_
