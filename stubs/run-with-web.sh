#!/usr/bin/env bash
# Runs one class of the project with a main against the stand-in web (stubs/StandInWeb.java, pages
# in stubs/web): builds the project, starts the stand-in on a free loopback port as the JVM's HTTP
# proxy, runs the class with the given arguments and stops the stand-in afterwards.
# Usage: stubs/run-with-web.sh CLASS [ARGS...]
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
rm -f target/web-port.txt
java stubs/StandInWeb.java stubs/web > target/web-port.txt &
web=$!
trap 'kill $web' EXIT
while [ ! -s target/web-port.txt ]; do
	kill -0 $web
	sleep 0.2
done
java -cp "target/classes:$(cat target/cp.txt)" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$(cat target/web-port.txt)" "$@"
