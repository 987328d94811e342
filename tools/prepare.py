#!/usr/bin/env python3
"""Prepares the Android parts that Maven can't: AAR classes, resources and R classes.

1. Copies the AARs the pom lists into build/aar/aars.
2. Merges their classes into build/aar/aar-classes.jar and extracts their res/ folders, rewritten so that
   Debian's aapt (API 29 level) accepts them.
3. Runs aapt over src/main/res and the library res folders: build/aar/gen (R classes) and build/aar/resources.ap_.
4. Writes the test_config.properties that Robolectric reads to find the resources and the merged manifest.
Only the python3 standard library is used.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "build", "aar")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"


def framework_attrs():
    text = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+):", text))


def fix_xml(text, known, macros):
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>\s*", "", text)
    for _ in range(5):
        text = re.sub(r"@macro/(\w+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)

    def attr_decl(m):
        rest = re.sub(r'\s*format="[^"]*"', "", m.group(1) + m.group(3))
        name = m.group(2)
        if name in known:
            return '<attr name="android:%s"%s' % (name, rest)
        return ('<attr name="android__%s" format="reference|string|integer|boolean|color|float|dimension|fraction"%s'
                % (name, rest))
    text = re.sub(r"<attr ([^>]*?)name=\"android:(\w+)\"([^>]*>)", attr_decl, text)
    text = re.sub(r"<item name=\"android:(\w+)\"[^>]*>[^<]*</item>",
                  lambda m: m.group(0) if m.group(1) in known else "", text)
    text = re.sub(r"\s+android:(\w+)=\"[^\"]*\"",
                  lambda m: m.group(0) if m.group(1) in known or m.group(1) == "" else "", text)
    text = text.replace('="@id/', '="@+id/')
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text


def qualifier_too_new(folder):
    m = re.search(r"-v(\d+)", folder)
    return m is not None and int(m.group(1)) > 29


def main():
    if os.path.isdir(OUT):
        shutil.rmtree(OUT)
    aars = os.path.join(OUT, "aars")
    subprocess.run(["mvn", "-B", "-q", "dependency:copy-dependencies", "-DincludeTypes=aar",
                    "-Dmdep.prependGroupId=true", "-DoutputDirectory=" + aars], cwd=ROOT, check=True)
    known = framework_attrs()
    res_dirs, packages, reads_r, activities, services = [], {}, set(), [], {}
    merged = zipfile.ZipFile(os.path.join(OUT, "aar-classes.jar"), "w", zipfile.ZIP_DEFLATED)
    names = set()
    for aar in sorted(os.listdir(aars)):
        lib = aar[:-4]
        with zipfile.ZipFile(os.path.join(aars, aar)) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            packages[lib] = package
            activities += re.findall(r"<activity\b[^>]*/>|<activity\b[^>]*[^/]>.*?</activity>", manifest, re.S)
            jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            for jar in jars:
                with zipfile.ZipFile(z.open(jar)) as inner:
                    for entry in inner.namelist():
                        data = inner.read(entry)
                        if entry.endswith(".class"):
                            for m in re.finditer(rb"([A-Za-z0-9_/]+)/R\$[a-z]+", data):
                                reads_r.add(m.group(1).decode().replace("/", "."))
                        if entry.startswith("META-INF/services/") and not entry.endswith("/"):
                            services[entry] = services.get(entry, b"") + data + b"\n"
                            continue
                        if entry == "META-INF/MANIFEST.MF" or entry.endswith("/") or entry in names:
                            continue
                        names.add(entry)
                        merged.writestr(entry, data)
            res_entries = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not res_entries:
                continue
            macros = {}
            for n in res_entries:
                if n.endswith(".xml") and "/values" in n:
                    for m in re.finditer(r"<macro name=\"(\w+)\">([^<]*)</macro>", z.read(n).decode("utf-8")):
                        macros[m.group(1)] = m.group(2)
            target = os.path.join(OUT, "res", lib)
            for n in res_entries:
                folder = n.split("/")[1]
                if qualifier_too_new(folder):
                    continue
                path = os.path.join(target, n[4:])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = z.read(n)
                if n.endswith(".xml"):
                    data = fix_xml(data.decode("utf-8"), known, macros).encode("utf-8")
                with open(path, "wb") as f:
                    f.write(data)
            res_dirs.append(target)
    for entry, data in services.items():
        merged.writestr(entry, data)
    merged.close()

    with open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), encoding="utf-8") as f:
        app_manifest = f.read()
    app_manifest = app_manifest.replace("</application>", "\n".join(activities) + "\n</application>")
    merged_manifest = os.path.join(OUT, "AndroidManifest.xml")
    with open(merged_manifest, "w", encoding="utf-8") as f:
        f.write(app_manifest)

    gen = os.path.join(OUT, "gen")
    extra = sorted({p for p in packages.values() if p in reads_r})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", merged_manifest, "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(OUT, "resources.ap_"),
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(os.path.join(ROOT, "src", "main", "assets")):
        cmd += ["-A", os.path.join(ROOT, "src", "main", "assets")]
    cmd += ["--extra-packages", ":".join(extra)]
    os.makedirs(gen, exist_ok=True)
    subprocess.run(cmd, check=True)
    for dirpath, _, files in os.walk(gen):
        for name in files:
            if name == "R.java":
                path = os.path.join(dirpath, name)
                with open(path, encoding="utf-8") as f:
                    text = f.read()
                with open(path, "w", encoding="utf-8") as f:
                    f.write(re.sub(r"(\w)_android__(\w+)", r"\1_android_\2", text))

    config_dir = os.path.join(OUT, "test-resources", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    package = re.search(r'package="([^"]+)"', app_manifest).group(1)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (os.path.join(OUT, "resources.ap_"), merged_manifest, package))


if __name__ == "__main__":
    sys.exit(main())
