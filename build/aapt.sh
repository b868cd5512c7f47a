#!/bin/sh
# Puts the support library on the class path and makes R and the resources apk with Debian's aapt.
# Maven puts no AAR on a class path: each AAR's classes.jar is unpacked into the build's classes
# (test-only AARs into the test classes), and its res/ joins aapt's overlay.
# Usage: build/aapt.sh <project dir>
set -e
base=$1
out=$base/target
rm -rf "$out/aar"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res="-S $base/src/main/res"
pkgs=""
for kind in aars aars-test; do
	[ -d "$out/$kind" ] || continue
	classes=$out/classes
	[ $kind = aars-test ] && classes=$out/test-classes
	for a in "$out/$kind"/*.aar; do
		d=$out/aar/$(basename "$a" .aar)
		mkdir -p "$d"
		unzip -qo "$a" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
		[ $kind = aars ] || continue
		[ -d "$d/res" ] && res="$res -S $d/res"
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
		[ -n "$p" ] && pkgs="$pkgs:$p"
	done
done
assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
	-M "$base/src/main/AndroidManifest.xml" $res $assets \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.fenmeTia.qrbdgfhxhzfdg
PROPS
