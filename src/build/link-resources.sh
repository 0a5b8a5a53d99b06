#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar, puts their classes on the
# class path (test AARs on the test class path), and links the app's resources with theirs through
# Debian's aapt: R classes for the app and each library, and the resource package Robolectric reads.
set -eu
cd "$(dirname "$0")/../.."
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
packages=""
for aar in $t/aar/*.aar
do
	name=$(basename "$aar" .aar)
	dir=$t/aar-x/$name
	unzip -qo "$aar" -d "$dir"
	case "$name" in
		androidx.test.*) classes=$t/test-classes ;;
		*) classes=$t/classes ;;
	esac
	if [ -f "$dir/classes.jar" ]
	then
		unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
	fi
	if [ "$classes" = "$t/classes" ]
	then
		[ -d "$dir/res" ] && res+=(-S "$dir/res")
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
	fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -0 "" -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
	--extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
	-J $t/generated-sources/r -F $t/TaylorSwitch.ap_
base=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/TaylorSwitch.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.dalvodex.TaylorSwitch
END
