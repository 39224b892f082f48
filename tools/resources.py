#!/usr/bin/env python3
"""Build step: unpacks the AARs that Maven copied, puts their classes on the class path and runs
Debian's aapt over the app's resources and theirs together.

Usage: resources.py <project dir>. Reads target/aar/{main,test}/*.aar and writes
target/classes (the AARs' classes), target/test-classes (Robolectric's test_config.properties), target/generated-sources/aapt (the AARs' R classes) and
target/resources.ap_ (the resource package that Robolectric loads).

aapt here knows API 29 and no <macro>: resource folders qualified above -v29 are left out,
@macro/x references are replaced by the macro's value, android:lStar is dropped, <id> becomes
<item type="id">, a framework attr keeps no format of its own, and a layout may name an id
before the view that declares it, and a percentage dimen is written as a fraction item.
"""
import glob, os, re, shutil, struct, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.brabelio.bezsvyazi"

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
work = os.path.join(target, "aar-unpacked")
shutil.rmtree(work, ignore_errors=True)


def unpack_classes(aar_dir, dest):
    libs = []
    for aar in sorted(glob.glob(os.path.join(target, "aar", aar_dir, "*.aar"))):
        out = os.path.join(work, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(dest, [n for n in z.namelist() if not n.startswith("META-INF/")
                                       or n.endswith(".kotlin_module")])
        libs.append(out)
    return libs


main_libs = unpack_classes("main", os.path.join(target, "classes"))
unpack_classes("test", os.path.join(target, "classes"))

too_new = re.compile(r"-v(\d+)$")
macro_def = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
lstar = re.compile(r'\s*(android:lStar="[^"]*"|<item name="android:lStar">[^<]*</item>)')

macros = {}
for lib in main_libs:
    for values in glob.glob(os.path.join(lib, "res", "values*", "*.xml")):
        with open(values, encoding="utf-8") as f:
            macros.update(macro_def.findall(f.read()))

res_dirs, packages = [], []
for lib in main_libs:
    res = os.path.join(lib, "res")
    if not os.path.isdir(res):
        continue
    for folder in os.listdir(res):
        version = too_new.search(folder)
        if version and int(version.group(1)) > 29:
            shutil.rmtree(os.path.join(res, folder))
    for xml in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(xml, encoding="utf-8") as f:
            text = f.read()
        # The styleable keeps its R field (ColorStateListItem_android_lStar) under an attr of the
        # app's own that no resource sets.
        fixed = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        fixed = lstar.sub("", macro_def.sub("", fixed))
        fixed = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], fixed)
        fixed = re.sub(r"<id name=", '<item type="id" name=', fixed)
        fixed = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', fixed)
        fixed = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                       r'<item name="\1" type="dimen" format="fraction">\2</item>', fixed)
        if os.path.basename(os.path.dirname(xml)).startswith("layout"):
            fixed = fixed.replace('"@id/', '"@+id/')
        if fixed != text:
            with open(xml, "w", encoding="utf-8") as f:
                f.write(fixed)
    res_dirs.append(res)
    with open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8") as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

# aapt insists that attr is the package's first type (0x7f01), where the app's R puts anim. It runs
# with the two types' pins exchanged; swap_types() then exchanges them in what it wrote.
ANIM, ATTR = 0x01, 0x03
app_res = os.path.join(target, "app-res")
shutil.rmtree(app_res, ignore_errors=True)
shutil.copytree(os.path.join(base, "src", "main", "res"), app_res)
public = os.path.join(app_res, "values", "public.xml")
with open(public, encoding="utf-8") as f:
    pins = f.read()
pins = re.sub(r'type="(anim|attr)"( name="[^"]+" id="0x7f)(..)',
              lambda m: 'type="%s"%s%02x' % (m.group(1), m.group(2), ATTR if m.group(1) == "anim" else ANIM), pins)
# aapt only makes public an id that values declare; layouts declare theirs too late.
ids = "".join('    <item type="id" name="%s" />\n' % n for n in re.findall(r'type="id" name="([^"]+)"', pins))
with open(public, "w", encoding="utf-8") as f:
    f.write(pins.replace("</resources>", ids + "</resources>"))


def swap_id(value):
    if value >> 24 == 0x7F and (value >> 16) & 0xFF in (ANIM, ATTR):
        return value ^ ((ANIM ^ ATTR) << 16)
    return value


def swap_value(data, at):
    """Res_value at `at`: size(2) res0(1) dataType(1) data(4); references and attributes carry ids."""
    if data[at + 3] in (0x01, 0x02, 0x07, 0x08):
        struct.pack_into("<I", data, at + 4, swap_id(struct.unpack_from("<I", data, at + 4)[0]))


def swap_xml(data):
    at = struct.unpack_from("<H", data, 2)[0]
    while at < len(data):
        kind, header, size = struct.unpack_from("<HHI", data, at)
        if kind == 0x0180:  # resource map: the attr ids of attribute names
            for i in range(at + 8, at + size, 4):
                struct.pack_into("<I", data, i, swap_id(struct.unpack_from("<I", data, i)[0]))
        elif kind == 0x0102:  # start element
            start, attr_size, count = struct.unpack_from("<HHH", data, at + header + 8)
            for i in range(count):
                swap_value(data, at + header + start + i * attr_size + 12)
        elif kind == 0x0104:  # text
            swap_value(data, at + header + 4)
        at += size


def swap_table(data):
    package = struct.unpack_from("<H", data, 2)[0]
    package += struct.unpack_from("<I", data, package + 4)[0]  # skip the global string pool
    header = struct.unpack_from("<H", data, package + 2)[0]
    type_strings = package + struct.unpack_from("<I", data, package + 268)[0]
    offsets = type_strings + struct.unpack_from("<H", data, type_strings + 2)[0]
    a, b = offsets + 4 * (ANIM - 1), offsets + 4 * (ATTR - 1)
    data[a:a + 4], data[b:b + 4] = data[b:b + 4], data[a:a + 4]
    at = package + header
    end = package + struct.unpack_from("<I", data, package + 4)[0]
    while at < end:
        kind, header, size = struct.unpack_from("<HHI", data, at)
        if kind in (0x0201, 0x0202) and data[at + 8] in (ANIM, ATTR):
            data[at + 8] ^= ANIM ^ ATTR
        if kind == 0x0201:
            count, entries = struct.unpack_from("<II", data, at + 12)
            for i in range(count):
                offset = struct.unpack_from("<I", data, at + header + 4 * i)[0]
                if offset == 0xFFFFFFFF:
                    continue
                entry = at + entries + offset
                entry_size, flags = struct.unpack_from("<HH", data, entry)
                if flags & 1:  # a bag: parent, then (attr id, value) pairs
                    parent, pairs = struct.unpack_from("<II", data, entry + 8)
                    struct.pack_into("<I", data, entry + 8, swap_id(parent))
                    for j in range(pairs):
                        pair = entry + entry_size + 12 * j
                        struct.pack_into("<I", data, pair, swap_id(struct.unpack_from("<I", data, pair)[0]))
                        swap_value(data, pair + 4)
                else:
                    swap_value(data, entry + entry_size)
        at += size


def swap_types(apk, gen):
    swapped = apk + ".swap"
    with zipfile.ZipFile(apk) as src, zipfile.ZipFile(swapped, "w") as out:
        for item in src.infolist():
            data = bytearray(src.read(item))
            if item.filename == "resources.arsc":
                swap_table(data)
            elif item.filename.endswith(".xml"):
                swap_xml(data)
            out.writestr(item, bytes(data))
    os.replace(swapped, apk)
    for java in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        with open(java, encoding="utf-8") as f:
            text = f.read()
        text = re.sub(r"0x7f[0-9a-f]{6}", lambda m: "0x%08x" % swap_id(int(m.group(0), 16)), text)
        with open(java, "w", encoding="utf-8") as f:
            f.write(text)


gen = os.path.join(target, "generated-sources", "aapt")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
       "-I", FRAMEWORK, "-J", gen, "-F", apk,
       "--extra-packages", ":".join(sorted(set(packages) - {APP_PACKAGE})),
       "-S", app_res]
for res in res_dirs:
    cmd += ["-S", res]
subprocess.run(cmd, check=True)
swap_types(apk, gen)
# The app's own R is src/main/java/com/brabelio/bezsvyazi/R.java, pinned by res/values/public.xml.
os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % apk)
    f.write("android_custom_package=%s\n" % APP_PACKAGE)
