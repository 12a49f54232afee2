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
# R.txt leaves library ids at 0: give each type/name one id of its own (package 0x7e), the
# same in every library, so that ids used as view tag keys are application-specific.
for d in $T/aar/*/; do
  [ -s "$d/R.txt" ] && [ "$d" != "$UI" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  echo "$pkg $d/R.txt"
done > $T/aar/r-packages.txt
awk -v gen="$GEN" '
  function flush(   i, t, out) {
    if (pkg == "") return
    out = gen "/" pkgdir "/R.java"
    print "package " pkg ";\npublic final class R {" > out
    for (i = 1; i <= n; i++) { t = order[i]; print "  public static final class " t " {\n" body[t] "  }" > out }
    print "}" > out
    close(out); delete seen; delete body; n = 0
  }
  FNR == 1 { flush(); pkg = pkgOf[FILENAME]; pkgdir = pkg; gsub(/\./, "/", pkgdir); system("mkdir -p " gen "/" pkgdir) }
  NR == FNR && FILENAME ~ /r-packages.txt$/ { pkgOf[$2] = $1; next }
  {
    type = $2; if (!(type in seen)) { seen[type] = 1; order[++n] = type }
    v = $4; for (i = 5; i <= NF; i++) v = v " " $i
    if ($1 == "int[]") { body[type] = body[type] "    public static int[] " $3 " = new int[] " v ";\n"; next }
    if (v == "0x0" && type != "styleable") {
      key = type "/" $3
      if (!(key in ids)) { if (!(type in typeIndex)) typeIndex[type] = ++types; ids[key] = sprintf("0x7e%02x%04x", typeIndex[type], ++count[type]) }
      v = ids[key]
    }
    body[type] = body[type] "    public static int " $3 " = " v ";\n"
  }
  END { flush() }' $T/aar/r-packages.txt $(cut -d' ' -f2 $T/aar/r-packages.txt)
