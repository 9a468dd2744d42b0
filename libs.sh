#!/bin/sh
# Puts the classes of ivy.xml's AndroidX libraries (Ivy's jar is $1) and their R classes into target/classes.
set -e
mkdir -p target && cd target
java -jar "$1" -ivy ../ivy.xml -retrieve 'lib/[artifact]-[revision].[ext]' -types jar aar bundle -sync
mkdir -p aar r classes
for f in lib/*; do
  case $f in
    *kotlin-stdlib*) ;;
    *.jar) unzip -qo "$f" -d classes ;;
    *) d=aar/$(basename "$f" .aar) && unzip -qo "$f" -d "$d"
      [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes ;;
  esac
done
# R: one id for each type and name from 0x7f000000 on; styleable values stay.
awk 'FNR == 1 { m = FILENAME; sub(/R\.txt$/, "AndroidManifest.xml", m)
    while ((getline l < m) > 0) if (match(l, /package="[^"]+"/)) p = substr(l, RSTART + 9, RLENGTH - 10)
    close(m); d = p; gsub(/\./, "/", d); system("mkdir -p r/" d) }
  { f = "r/" d "/R$" $2 ".java"; k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
    if (!(f in open)) { open[f]; print "package " p "; public class R$" $2 " {" > f }
    if ($2 != "styleable") { if (!(k in id)) id[k] = n++; v = sprintf("0x%x", 2130706432 + id[k]) }
    print "public static " $1 " " $3 " = " v ";" > f }
  END { for (f in open) { print "}" > f; close(f) } }' $(find aar -name R.txt -size +0)
javac -nowarn -d classes $(find r -name '*.java')
