#!/usr/bin/env bash
# Packages src/main/AndroidManifest.xml, src/main/res and src/main/assets into the resource apk
# that Robolectric reads, with every resource pinned to the id the committed R.java gives it.
# Usage: build/resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
out=target/res-build
manifest=src/main/AndroidManifest.xml
rjava=src/main/java/com/calmemex/toymail/R.java
rm -rf "$out" && mkdir -p "$out/gen" target/test-classes/com/android/tools
cp -r src/main/res "$out/res"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

package() {
    aapt package -f -M "$manifest" -S "$out/res" "${assets[@]}" -I "$framework" -J "$out/gen" -F "$1"
}

# First pass: which resources exist.
package "$out/pass1.apk"
aapt dump resources "$out/pass1.apk" \
    | sed -n 's/.*spec resource 0x[0-9a-f]* [^:]*:\([a-z]*\)\/\([^:]*\):.*/\1 \2/p' > "$out/existing.txt"

# The ids R.java gives, as "type name id" with dots in names written as underscores.
awk '/public static final class/ { type = $5 }
     /public static final int [^\[]* = [0-9]+;/ { gsub(";", "", $7); print type, $5, $7 }' "$rjava" > "$out/ids.txt"

# Pins for exactly the resources that exist.
awk 'NR == FNR { id[$1 " " $2] = $3; next }
     { key = $1 " " $2; gsub(/\./, "_", key)
       if (!(key in id)) { print "resources.sh: " $1 "/" $2 " is not in R.java" > "/dev/stderr"; bad = 1; next }
       if ($1 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", $2
       printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, id[key] }
     END { exit bad }' "$out/ids.txt" "$out/existing.txt" > "$out/pins.txt"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$out/pins.txt"; echo '</resources>'; } \
    > "$out/res/values/public.xml"

# Second pass: the pinned apk.
package "$out/resources.apk"
root=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/$manifest
android_resource_apk=$root/$out/resources.apk
android_custom_package=com.calmemex.toymail
EOF
