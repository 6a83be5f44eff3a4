#!/usr/bin/env bash
# Does the Android build steps Maven has no plugin for here: unpacks the AARs that
# maven-dependency-plugin listed in <target>/aars.txt (classes into <target>/aar-classes),
# links src/main/res with the AARs' resources through Debian's aapt, writes R for this
# library and for each AAR package, and tells Robolectric where the linked resources are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
classes=$target/aar-classes
gen=$target/generated-sources/r
rm -rf "$aars" "$classes" "$gen"
mkdir -p "$aars" "$classes" "$gen" "$target/robolectric-config/com/android/tools"

res_args=()
packages=()
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
    dir=$aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # Three forms that aapt v1 refuses, written as the equivalent forms it accepts.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_"

# The AARs' classes read their resources from their own R; each such R extends ours, so the
# JVM finds the fields through the superclass instead of a full copy per package.
own=com.calvabex.mflib_common
sed -i 's/public static final class/public static class/' "$gen/${own//.//}/R.java"
kinds=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$gen/${own//.//}/R.java")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$pkg" = "$own" ] && continue
    mkdir -p "$gen/${pkg//.//}"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for kind in $kinds; do
            echo "    public static class $kind extends $own.R.$kind {}"
        done
        echo "}"
    } > "$gen/${pkg//.//}/R.java"
done

cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$own
EOF
