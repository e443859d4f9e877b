#!/bin/sh
# Builds the native player stand-in (liblxffmpeg.so, liblxAVPlayer.so) for lxAVPlayer.
# $1: the Java home (for jni.h), $2: the output folder (on the tests' java.library.path).
set -e
dir=$(dirname "$0")
mkdir -p "$2"
gcc -O2 -shared -fPIC -Wall -o "$2/liblxffmpeg.so" "$dir/lxffmpeg.c"
gcc -O2 -shared -fPIC -Wall -I"$1/include" -I"$1/include/linux" -o "$2/liblxAVPlayer.so" \
    "$dir/lxAVPlayer.c" -L"$2" -llxffmpeg -Wl,-rpath,'$ORIGIN' -lpthread
