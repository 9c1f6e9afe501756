#!/bin/sh
# Builds the stand-in for the timetable engine cg-transit (C, JNI) into OUTDIR/libcg-transit.so with
# gcc, JNI headers taken from the JDK that provides javac. cgt.h says what the stand-in computes.
set -e
if [ $# -ne 1 ]; then
	echo "usage: $0 OUTDIR" >&2
	exit 2
fi
src=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$1"
gcc -O2 -std=gnu11 -Wall -fPIC -shared -fvisibility=hidden \
	-I"$jdk/include" -I"$jdk/include/linux" \
	"$src"/*.c \
	-o "$1/libcg-transit.so" -lm
