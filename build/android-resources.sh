#!/usr/bin/env bash
# 1. Unpacks every AAR listed by maven-dependency-plugin:build-classpath into target/aars/{main,test}/<group>.<artifact>-<version>/
#    (the pom then pours each classes.jar into target/classes resp. target/aar-test-classes).
# 2. Compiles the app's resources together with every compile-scope AAR's res/ using Debian's aapt:
#    - target/generated-sources/aapt/**/R.java  (app package + one R per AAR package, via --extra-packages)
#    - target/aapt/resources.ap_                (binary resources apk read by Robolectric, see test_config.properties)
# 3. Adds src/main/assets (read by Robolectric from the apk).
# usage: android-resources.sh <basedir> <build dir> <maven local repo> <framework-res.apk> <jar tool>
set -euo pipefail
basedir=$1 target=$2 repo=$3 framework=$4 jar=$5
gen=$target/generated-sources/aapt
apk=$target/aapt/resources.ap_

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

# unpack <order file> <dest dir>: prints the unpacked directories, in order
unpack() {
  local list=$1 dest=$2 aar rel vdir adir dir
  [ -s "$list" ] || return 0
  IFS=: read -r -a aars < "$list" || true    # the file has no trailing newline
  for aar in "${aars[@]}"; do
    rel=${aar#"$repo"/}                                   # androidx/core/core/1.3.2/core-1.3.2.aar
    vdir=$(dirname "$rel"); adir=$(dirname "$vdir")
    dir=$dest/$(dirname "$adir" | tr / .).$(basename "$adir")-$(basename "$vdir")
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      (cd "$dir" && "$jar" xf "$aar")
      touch "$dir/.unpacked"
    fi
    echo "$dir"
  done
}

mapfile -t main_dirs < <(unpack "$target/aars/main-order.txt" "$target/aars/main")
unpack "$target/aars/test-order.txt" "$target/aars/test" > /dev/null

# App resources first (highest priority), then AARs in Maven's resolution order
# (direct dependencies in pom order, then their transitive ones), like Gradle does.
res=(-S "$basedir/src/main/res")
# the replacements' own resources (stubs/res): the ad union's R (com.prinotec.cnadunion)
if [ -d "$basedir/stubs/res" ]; then res+=(-S "$basedir/stubs/res"); fi
pkgs=(com.prinotec.cnadunion)
assets=()
if [ -d "$basedir/src/main/assets" ]; then assets=(-A "$basedir/src/main/assets"); fi
for dir in "${main_dirs[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done

rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res[@]}" \
  "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$apk"
