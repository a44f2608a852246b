#!/usr/bin/env bash
# Builds the game and starts it from its .jad in MicroEmulator's window at 240x320.
# Where there is no display, it starts Xvfb on :1 first (Debian packages xvfb).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.cp
if [ -z "$DISPLAY" ]; then
	Xvfb :1 -screen 0 800x700x24 &
	export DISPLAY=:1
	sleep 2
fi
exec java -cp "$(cat target/emulator.cp)" org.microemu.app.Main --resizableDevice 240 320 target/game.jad
