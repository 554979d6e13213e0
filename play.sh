#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator on a 176x208 full screen.
# Usage: ./play.sh [cheats]   (with no DISPLAY it starts Xvfb on :77 first)
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/emu.cp -Dmdep.includeScope=provided
jad=target/hulk.jad
[ "$1" = cheats ] && jad=target/hulk-cheats.jad
if [ -z "$DISPLAY" ]; then
    Xvfb :77 -screen 0 800x600x24 -nolisten tcp &
    export DISPLAY=:77
    sleep 1
fi
exec java -Duser.home=target/home -cp "$(cat target/emu.cp)" org.microemu.app.Main --quit \
    --logCallLocation false --classpath "file:$PWD/emu/" --device devices/nokia176x208/device.xml "$jad"
