#!/usr/bin/env bash
# Builds the stand-ins for the maker's native libraries (stubs/native/*.c, one library each,
# named after the file) into the folder given, and links Debian's libcurl there as libcurl.so.
set -e
out="$1"
here=$(cd "$(dirname "$0")" && pwd)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
ln -sf "$(gcc -print-file-name=libcurl.so)" "$out/libcurl.so"
for src in "$here"/*.c; do
  [ -e "$src" ] || continue
  name=$(basename "$src" .c)
  lib="$out/lib$name.so"
  if [ ! -e "$lib" ] || [ "$src" -nt "$lib" ] || [ -n "$(find "$here" -name '*.h' -newer "$lib")" ]; then
    gcc -shared -fPIC -O1 -Wall -I"$java_home/include" -I"$java_home/include/linux" -I"$here" \
      -o "$lib" "$src" -lcurl -lpthread
  fi
done
