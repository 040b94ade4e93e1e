# Makes R.java (for the app package and, through --extra-packages, the same R under the code's
# other package names and each library's) and the resource apk that Robolectric loads, with
# Debian's aapt. Each AAR's classes go into target/classes, as an APK would bundle them.
set -e
mkdir -p target/generated-sources/r target/res target/classes
S=""; P="com.midavia.weatherapps:com.elnotec"
for f in target/aar/*.aar; do
  n=$(basename $f .aar); [ $n = monitor ] && continue
  d=target/aar/$n; mkdir -p $d; (cd $d && jar xf ../$n.aar)
  [ -f $d/classes.jar ] && (cd target/classes && jar xf ../aar/$n/classes.jar)
  pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); P="$P:$pk"
  case $pk in android.support.*|android.arch.*) continue;; esac
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S --extra-packages $P -I /usr/share/android-framework-res/framework-res.apk -F target/res/resources.ap_
(cd target/aar && jar xf monitor.aar classes.jar && mv classes.jar monitor-classes.jar)
