#!/usr/bin/env python3
"""Android build step that Maven alone can't do, run by exec-maven-plugin in generate-sources.

1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
   target/test-classes), where they are on the class paths.
2. Packages src/main/res with every library's res into target/resources.ap_ with Debian's aapt
   (res/values/public.xml pins the ids of the committed R.java).
3. Writes each library's own R class (its R.txt symbols with the merged table's ids) to
   target/generated-sources/aapt.

Usage: android_resources.py BASEDIR TARGET FRAMEWORK_RES_APK
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, target, framework = sys.argv[1:4]
main_aars = sorted(glob.glob(os.path.join(target, "aar", "main", "*.aar")))
main_names = {os.path.basename(p) for p in main_aars}
test_aars = [p for p in sorted(glob.glob(os.path.join(target, "aar", "test", "*.aar")))
             if os.path.basename(p) not in main_names]


def unpack_jars(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry != "classes.jar" and not (entry.startswith("libs/") and entry.endswith(".jar")):
                continue
            with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                for member in jar.namelist():
                    if not member.endswith("/") and not member.upper().startswith("META-INF/MANIFEST"):
                        jar.extract(member, dest)


for aar in main_aars:
    unpack_jars(aar, os.path.join(target, "classes"))
for aar in test_aars:
    unpack_jars(aar, os.path.join(target, "test-classes"))

# Library resources, made readable for aapt v1: <id name="x"/> becomes an item, and attributes
# that API 29's framework lacks are dropped.
res_root = os.path.join(target, "aar-res")
shutil.rmtree(res_root, ignore_errors=True)
libraries = []  # (package, R.txt text, res dir or None)
for aar in main_aars:
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        r_txt = z.read("R.txt").decode("utf-8") if "R.txt" in names else ""
        res_dir = None
        for entry in names:
            if not entry.startswith("res/") or entry.endswith("/"):
                continue
            res_dir = os.path.join(res_root, name, "res")
            data = z.read(entry)
            if "/values" in entry and entry.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r"<id name=", '<item type="id" name=', text)
                text = "\n".join(l for l in text.split("\n") if "android:lStar" not in l)
                data = text.encode("utf-8")
            out = os.path.join(res_root, name, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(data)
    libraries.append((package, r_txt, res_dir))

aapt_out = os.path.join(target, "aapt")
os.makedirs(aapt_out, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-I", framework, "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(base, "src", "main", "res")]
for _, _, res_dir in libraries:
    if res_dir:
        command += ["-S", res_dir]
command += ["-F", os.path.join(target, "resources.ap_"), "-J", aapt_out,
            "--output-text-symbols", aapt_out]
subprocess.run(command, check=True)

# Merged ids: "int type name 0x7f..." and "int[] styleable name { ... }".
merged = {}
with open(os.path.join(aapt_out, "R.txt"), encoding="utf-8") as f:
    for line in f:
        parts = line.split(" ", 3)
        if len(parts) == 4:
            merged[(parts[1], parts[2])] = (parts[0], parts[3].strip())

symbols_by_package = {}
for package, r_txt, _ in libraries:
    symbols = symbols_by_package.setdefault(package, set())
    for line in r_txt.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in merged:
            symbols.add((parts[1], parts[2]))

generated = os.path.join(target, "generated-sources", "aapt")
shutil.rmtree(generated, ignore_errors=True)
for package, symbols in symbols_by_package.items():
    if not symbols:
        continue
    lines = [f"package {package};", "", "public final class R {"]
    for res_type in sorted({t for t, _ in symbols}):
        lines.append(f"  public static final class {res_type} {{")
        for t, n in sorted(s for s in symbols if s[0] == res_type):
            java_type, value = merged[(t, n)]
            if java_type == "int[]":
                lines.append(f"    public static final int[] {n} = {value};")
            else:
                lines.append(f"    public static final int {n} = {value};")
        lines.append("  }")
    lines.append("}")
    out_dir = os.path.join(generated, *package.split("."))
    os.makedirs(out_dir, exist_ok=True)
    with open(os.path.join(out_dir, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")
