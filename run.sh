#!/bin/sh
# Builds PaPla, starts the messenger server's stand-in (stubs/) and opens PaPla in MicroEmulator's Swing window,
# as its users run it. Accounts: ./run.sh name:password [name:password ...] (default alice:tajne bob:sekret).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8765}
[ $# -gt 0 ] || set -- alice:tajne bob:sekret
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
java stubs/MessengerServer.java --port "$PORT" "$@" &
trap "kill $! 2>/dev/null" EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$(cat target/classpath.txt)" \
    org.microemu.app.Main --appclasspath target/papla.jar IM_MIDlet
