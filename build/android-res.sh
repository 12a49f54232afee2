#!/bin/bash
# Puts the AndroidX/Media3 AARs that Maven copied to target/aar on the class path (their
# classes.jar unpacked into target/classes) and makes the R classes: Debian's aapt links the
# app's resources with Media3 UI's (PlayerView inflates its own layouts) into target/app.ap_,
# the package Robolectric loads; the other libraries' R classes come from their R.txt.
set -e
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
mkdir -p $T/classes $GEN
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar)
  rm -rf "$T/aar/$n" && mkdir -p "$T/aar/$n"
  (cd "$T/aar/$n" && jar xf "../$n.aar")
  [ -f "$T/aar/$n/classes.jar" ] && (cd $T/classes && jar xf "../aar/$n/classes.jar")
done
rm -rf $T/classes/META-INF
UI=$(ls -d $T/aar/media3-ui-*/ | head -1)
aapt package -f -m --auto-add-overlay -J $GEN -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$UI/res" --extra-packages androidx.media3.ui \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
for d in $T/aar/*/; do
  [ -s "$d/R.txt" ] && [ "$d" != "$UI" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  out=$GEN/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" 'BEGIN { print "package " pkg ";\npublic final class R {" }
    { type = $2; if (!(type in seen)) { seen[type] = 1; order[++n] = type }
      v = $4; for (i = 5; i <= NF; i++) v = v " " $i
      if ($1 == "int[]") body[type] = body[type] "    public static int[] " $3 " = new int[] " v ";\n"
      else body[type] = body[type] "    public static int " $3 " = " v ";\n" }
    END { for (i = 1; i <= n; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"; print "}" }' \
    "$d/R.txt" > "$out"
done
