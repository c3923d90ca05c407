#!/usr/bin/env bash
# Compiles all of src/main, the exclusion list set aside, in a build directory of one's own, and prints the compile
# errors of the files whose path (under src/main/java) matches the given pattern; with no pattern, an error count per folder.
#   build-tools/errors.sh NAME [PATH-REGEX]      e.g.  build-tools/errors.sh core 'entities/|api/'
set -uo pipefail
name="$1"; pattern="${2:-}"
cd "$(dirname "$0")/.."
log="/tmp/build-$name.log"
mvn -B -ntp -o compile -Dbuild.excluded=none -Dandroid.prep.mode=dev -Dbuild.dir="/tmp/build-$name" > "$log" 2>&1
status=$?
errors=$(grep -E '^\[ERROR\] /' "$log" | sed "s|/tmp/build-$name/src-main/||")
echo "build exit $status; $(echo "$errors" | grep -c . ) error lines (log: $log)"
grep -E 'aapt|error:|ERROR: ' "$log" | grep -v '^\[ERROR\] /' | sort -u | head -20
if [ -z "$pattern" ]; then
  echo "$errors" | sed -E 's|^\[ERROR\] ([^:]*)(\.kt\|\.java).*|\1|' | xargs -r -n1 dirname | sort | uniq -c | sort -rn
else
  echo "$errors" | grep -E "$pattern"
fi
