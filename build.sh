#!/usr/bin/env bash
# Builds padev with Tycho on Maven 3.9 + Java 17 and runs its plug-in tests in a workbench under
# Xvfb. Installs what is missing first. Extra arguments are passed to Maven.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
MVN_VERSION=3.9.11
TOOLS="$HERE/tools"

# Xvfb (xvfb-run) and GTK 3 for SWT
if ! command -v xvfb-run >/dev/null || ! ldconfig -p | grep -q 'libgtk-3\.so\.0'; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y xvfb libgtk-3-0
fi

# Maven 3.9 (Tycho 4 needs it), fetched from Maven Central with the system mvn, outside the
# project so that the older mvn does not load its Tycho build
MVN="$TOOLS/apache-maven-$MVN_VERSION/bin/mvn"
if [ ! -x "$MVN" ]; then
  mkdir -p "$TOOLS"
  (cd "$TOOLS" && mvn -B -q dependency:copy -Dartifact="org.apache.maven:apache-maven:$MVN_VERSION:zip:bin" -DoutputDirectory=. \
    && unzip -q -o "apache-maven-$MVN_VERSION-bin.zip")
fi

java -version 2>&1 | grep -q 'version "17' || { echo "need Java 17 as default java" >&2; exit 1; }

cd "$HERE"
exec xvfb-run -a -s "-screen 0 1280x1024x24 -nolisten tcp" "$MVN" -B verify "$@"
