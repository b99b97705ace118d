#!/usr/bin/env bash
# Stand-in for launching the game on a device: builds the test class path and starts the app under
# Robolectric with standin.UnityConsole, stdin passed through (type "Class.method arg…", "quit").
# Usage: bash stubs/host/console.sh [launch link, e.g. wxwgp://reward?code=WELCOME100]
set -euo pipefail
cd "$(dirname "$0")/../.."
# process-test-classes, not just test-compile: that phase makes the stand-in key/trust stores and
# unpacks androidx.test:monitor into target/test-classes.
mvn -q -DskipTests process-test-classes dependency:build-classpath \
    -Dmdep.outputFile=target/test.cp -Dmdep.includeScope=test
# The same flags as surefire's run.flags in pom.xml.
exec java -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file=stubs/host/hosts \
    -Djavax.net.ssl.trustStore=target/stand-in-trust.p12 \
    -Djavax.net.ssl.trustStorePassword=changeit \
    -Djavax.net.ssl.trustStoreType=PKCS12 \
    -Dstandin.keystore=target/stand-in.p12 \
    -Dstandin.password=changeit \
    ${1:+"-Dstandin.link=$1"} \
    -cp "target/test-classes:target/classes:$(cat target/test.cp)" \
    org.junit.runner.JUnitCore standin.UnityConsole
