#!/usr/bin/env bash
# Builds each stand-in native library stubs/native/NAME.c into TARGET/native/libNAME.so (JNI headers from the JDK).
set -euo pipefail
BASE=$1; TARGET=$2; JDK=$3
mkdir -p "$TARGET/native"
for c in "$BASE"/stubs/native/*.c; do
  n=$(basename "$c" .c); so=$TARGET/native/lib$n.so
  [[ -f $so && $so -nt $c ]] && continue
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" "$c" -o "$so"
done
