#!/usr/bin/env bash
# Starts the app under Robolectric as the head unit would run it (stubs/java/com/cynefen/stubs/Start.kt)
# and reads commands from stdin (the README's table lists them). With --off-car the vendor stand-ins
# (com/chery, com/desaysv) are left off the class path, as on a unit without the vendor layer.
set -euo pipefail
cd "$(dirname "$0")/.."
# Maven's output is shown only when the build fails; its stdin is kept from the commands.
mkdir -p target
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath \
  > target/start.log 2>&1 < /dev/null || { cat target/start.log >&2; exit 1; }
tests=target/test-classes
if [ "${1:-}" = --off-car ]; then
  tests=$(mktemp -d)
  trap 'rm -rf "$tests"' EXIT
  cp -a target/test-classes/. "$tests"
  rm -rf "$tests/com/chery" "$tests/com/desaysv"
fi
java -Drobolectric.usePreinstrumentedJars=false -cp "$tests:target/classes:$(cat target/start.classpath)" com.cynefen.stubs.Start
