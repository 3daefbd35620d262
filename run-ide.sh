#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with padev installed, reusing the bundle list that the test run
# leaves in target/work/configuration/config.ini (run ./build.sh first). Extra arguments go to
# Eclipse, e.g. -data DIR. Needs DISPLAY.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
SRC="$HERE/target/work/configuration/config.ini"
CONF="$HERE/ide/configuration"
mkdir -p "$CONF"
# drop the dev-mode classpath and the surefire harness and test bundles
grep -v '^osgi\.dev=' "$SRC" \
  | sed -e 's#reference\\:file\\:[^,]*/org\.eclipse\.tycho\.surefire[^,]*\.jar,\{0,1\}##g' \
        -e 's#reference\\:file\\:[^,]*/org\.alviNex\.padev-[^,/]*-test-[^,/]*\.jar,\{0,1\}##g' \
        -e 's#,$##' > "$CONF/config.ini"
LAUNCHER="$(grep -o '/[^,]*/org\.eclipse\.equinox\.launcher-[0-9.]*\.jar' "$CONF/config.ini" | head -1)"
DATA=(-data "$HERE/ide/workspace")
for arg in "$@"; do [ "$arg" = -data ] && DATA=(); done
exec java -jar "$LAUNCHER" -clean -nosplash -consolelog \
  -configuration "$CONF" "${DATA[@]}" \
  -application org.eclipse.ui.ide.workbench "$@"
