#!/bin/sh
# The app's start (README "Start the app"): builds, then runs host.Start in a plain JVM with the settings
# the central unit's stand-in needs (a hosts file for its service names, a trust store for its HTTPS
# services), reading the person's commands from standard input.
# Usage, from anywhere: sh src/test/java/host/start.sh [--home HOME.json] [--shots DIR] [--log] < input
# (paths are taken from the project's folder).
set -e
cd "$(dirname "$0")/../../../.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/host-classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/cu/hosts \
  -Djavax.net.ssl.trustStore=stubs/cu/keys/services-trust.p12 -Djavax.net.ssl.trustStorePassword=CHANGE_ME \
  -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "target/test-classes:target/classes:$(cat target/host-classpath.txt)" host.Start "$@"
