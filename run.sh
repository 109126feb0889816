#!/bin/sh
# Builds PaPla and starts it in MicroEmulator's Swing window, as its users run it.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
java -cp "$(cat target/classpath.txt)" org.microemu.app.Main --appclasspath target/papla.jar IM_MIDlet
