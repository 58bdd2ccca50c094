#!/bin/sh
# Builds the app, starts the stand-in web server (stubs/standin) on 127.0.0.1:$PORT (default 8090,
# the JAD's Proxy-Port) and starts the MIDlet in MicroEmulator's window. Arguments go to
# MicroEmulator before the MIDlet class; JAVA_OPTS takes -D settings for the app and the stand-ins;
# VENDOR=1 puts the vendor stand-ins on the class path.
set -e
cd "$(dirname "$0")"
mvn -q -B process-classes dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
if [ -n "$VENDOR" ]; then CP="$CP:target/vendor-stubs"; fi
PORT=${PORT:-8090}
sed "s/^Proxy-Port: .*/Proxy-Port: $PORT/" mapapp.jad > target/run.jad
java -Djava.awt.headless=true -Dstandin.port=$PORT -cp target/classes standin.StandInServer &
SERVER=$!
trap 'kill $SERVER' EXIT
# The phone's system properties come from its device description in stubs/org/microemu/device/default/:
# phone.xml (MIDP 2.0 / CLDC 1.1 with the file, location and contacts APIs) or DEVICE=windows-mobile.
java $JAVA_OPTS -cp "$CP" org.microemu.app.Main --appclassloader system --device org/microemu/device/default/${DEVICE:-phone}.xml \
    --impl org.microemu.cldc.file.FileSystem "$@" unnamed.MapMidlet --propertiesjad target/run.jad
