#!/bin/bash
# Unpacks the support library's AARs, makes R with Debian's aapt and packs the app's resources
# for Robolectric. Called by Maven at generate-sources: resources.sh TARGET_DIR GENERATED_DIR
set -e
target=$1
gen=$2
base=$(dirname "$0")/..
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=()
for aar in "$target"/aars/*.aar; do
	dir="$target/aars/$(basename "$aar" .aar)"
	rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
	classes="$target/classes"
	case "$aar" in */monitor-*) classes="$target/test-classes" ;; esac
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
	[ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.coreui:android.support.fragment:android.support.graphics.drawable:android.support.customview \
	-F "$target/resources.ap_"
echo "android_resource_apk=$(cd "$target" && pwd)/resources.ap_" \
	> "$target/test-classes/com/android/tools/test_config.properties"
