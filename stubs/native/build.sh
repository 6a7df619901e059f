#!/bin/sh
# Builds the Linux stand-ins for the project's native libraries (see the top of each .c file):
#   libghsystemstats.so   (SysStat plug-in, over libstatgrab: apt-get install libstatgrab-dev gcc)
#   libPerfmonInterface.so (PerfMon plug-in, Windows PDH counters served from /proc)
# Usage: stubs/native/build.sh [output dir]   (default: target/native beside stubs/)
# The JVM finds them with -Djava.library.path=<output dir>.
set -e
SRC=$(cd "$(dirname "$0")" && pwd)
OUT=${1:-$SRC/../../target/native}
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$OUT"
CFLAGS="-O2 -Wall -fPIC -shared -I$JDK/include -I$JDK/include/linux"
gcc $CFLAGS -o "$OUT/libghsystemstats.so" "$SRC/ghsystemstats.c" -lstatgrab -lpthread
gcc $CFLAGS -o "$OUT/libPerfmonInterface.so" "$SRC/PerfmonInterface.c" -lpthread
