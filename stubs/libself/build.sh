#!/bin/sh
# Stand-in for the native library "self" (see README.md): builds the five libraries that the
# project's classes load into the folder OUT. libc, libm and libstdc++ link to the system's own;
# Android's liblog has no Linux build, so an empty one stands in; libself is self.c with libffi.
set -e
out=$1
here=$(cd "$(dirname "$0")" && pwd)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for lib in c m stdc++; do
  ln -sf "$(gcc -print-file-name=lib$lib.so.6)" "$out/lib$lib.so"
done
printf '' | gcc -shared -fPIC -x c -o "$out/liblog.so" -
gcc -shared -fPIC -O2 -Wall -o "$out/libself.so" "$here/self.c" \
  -I"$java_home/include" -I"$java_home/include/linux" -lffi
