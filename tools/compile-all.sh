#!/usr/bin/env bash
# Compiles every Java file of the app with javac, ignoring the pom's exclusion list, and prints the
# errors left, file by file (README: "Files outside the build").
#   tools/compile-all.sh            all files; summary on stdout, full log in target/compile-all/errors.txt
#   tools/compile-all.sh --build    only the files the pom compiles (a quick check, no Maven compile)
# Needs the generated R classes and AAR classes: it runs `mvn generate-sources` first when they are missing.
set -uo pipefail
cd "$(dirname "$0")/.."
out=target/compile-all
mode=${1:-all}
if [ ! -d target/generated-sources/aapt ] || [ ! -f target/cp.txt ] || [ "${REFRESH:-0}" = 1 ]; then
  mvn -q -B generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null || exit 1
fi
rm -rf "$out"; mkdir -p "$out/classes"
find src/main/java stubs/spinnerdatepicker target/generated-sources/aapt -name '*.java' 2>/dev/null | sort > "$out/all.txt"
if [ "$mode" = --build ]; then
  sed -n '/EXCLUDES-BEGIN/,/EXCLUDES-END/s#.*<exclude>\(.*\)</exclude>.*#src/main/java/\1#p' pom.xml | sort > "$out/excluded.txt"
  comm -23 "$out/all.txt" "$out/excluded.txt" > "$out/sources.txt"
else
  cp "$out/all.txt" "$out/sources.txt"
fi
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out/classes" \
  -cp "target/classes:$(cat target/cp.txt)" @"$out/sources.txt" > "$out/errors.txt" 2>&1
rc=$?
grep -oE '^[^ ]+\.java:[0-9]+: error' "$out/errors.txt" | sed 's/:[0-9]*: error//' | sort | uniq -c | sort -rn
echo "$(grep -c ': error' "$out/errors.txt") errors in $(grep -oE '^[^ ]+\.java:[0-9]+: error' "$out/errors.txt" | sed 's/:[0-9]*: error//' | sort -u | wc -l) files (log: $out/errors.txt)"
exit $rc
