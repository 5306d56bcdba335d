#!/usr/bin/env bash
# Does the Android build's part that Maven lacks: puts the classes of the support library's AARs on
# the class paths, makes R with Debian's aapt from the app's and the AARs' res, and tells
# Robolectric where the app's manifest and compiled resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
res=()
packages=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
	dir=${aar%.aar}
	classes=$t/classes
	[[ $aar == */aars/test/* ]] && classes=$t/test-classes
	rm -rf "$dir"
	unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*'
	done
	# Only the app's own libraries bring resources; the test ones bring classes alone.
	[ "$classes" = "$t/classes" ] || continue
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
	-J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=toolkit.nightscreenfilterpro\n' \
	"$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
