#!/usr/bin/env bash
# Compiles every Java file of the app with javac, ignoring the pom's exclusion list, and prints the
# errors left, file by file (README: "Files outside the build").
#   tools/compile-all.sh            all files; summary on stdout, full log in $OUT/errors.txt
#   tools/compile-all.sh --build    only the files the pom compiles (a quick check without Maven)
# OUT (default target/compile-all) holds the R classes made anew from src/main/res, the classes and the log.
# Needs one `mvn generate-sources` before (AAR classes and resources under target/); it runs it when missing.
set -uo pipefail
cd "$(dirname "$0")/.."
out=${OUT:-target/compile-all}
mode=${1:-all}
if [ ! -f target/aapt-command.txt ] || [ ! -f target/cp.txt ]; then
  mvn -q -B generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null || exit 1
fi
rm -rf "$out"; mkdir -p "$out/classes" "$out/gen"
# R classes from the current resources, into $out only
read -ra args < <(sed 's/^aapt //' target/aapt-command.txt)
for i in "${!args[@]}"; do
  case "${args[$i]}" in -J) args[$((i+1))]="$out/gen";; -F) args[$((i+1))]="$out/res.ap_";; esac
done
aapt "${args[@]}" > "$out/aapt.txt" 2>&1 || { cat "$out/aapt.txt"; exit 1; }
find src/main/java stubs/spinnerdatepicker "$out/gen" -name '*.java' 2>/dev/null | sort > "$out/all.txt"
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
