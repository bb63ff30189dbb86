#!/bin/sh
# Builds libnobexjni.so into the directory given: sh build.sh target/native
set -e
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
LIBS="libavcodec libavformat libavutil"
mkdir -p "$1"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" $(pkg-config --cflags $LIBS) \
	-o "$1/libnobexjni.so" "$(dirname "$0")/nobexjni.c" $(pkg-config --libs $LIBS)
