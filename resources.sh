#!/usr/bin/env bash
# Run by Maven in generate-sources, in the project folder, after the AARs are copied to target/aar.
# Unpacks each AAR and puts its classes on the class path: target/classes, or target/test-classes
# for the tests' own. Then Debian's aapt links the app's res/ with Capacitor's and every AAR's into
# target/resources.ap_, the resource apk that Robolectric loads, and writes the R classes of
# Capacitor and of each AAR package; the app's R is the committed src/main/java/ru/vallaro/app/R.java.
set -euo pipefail
capacitor=$1
here=$(pwd)
target=$here/target
res=()
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir"
	unzip -qo "$aar" -d "$dir"
	classes=$target/classes
	[[ $aar == "$target"/aar/main/* ]] || classes=$target/test-classes
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
	# The tests' AARs bring no resources into the app
	[[ $aar == "$target"/aar/main/* && -d "$dir/res" ]] || continue
	# aapt v1 rejects the <id name=".."/> shorthand of newer AARs
	find "$dir/res" -path '*/values*' -name '*.xml' \
		-exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
	res+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# The app's assets beside Capacitor's native-bridge.js
rm -rf "$target/assets"
mkdir -p "$target/assets" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
cp -r "$here/src/main/assets/." "$capacitor/assets/." "$target/assets/"
# --custom-package keeps aapt from writing an app R over the committed one
aapt package -f -m --auto-add-overlay \
	-M "$here/src/main/AndroidManifest.xml" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-S "$here/src/main/res" -S "$capacitor/res" "${res[@]}" \
	-A "$target/assets" \
	-J "$target/generated-sources/r" \
	--custom-package com.getcapacitor.android \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-F "$target/resources.ap_"
cat >"$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
EOF
