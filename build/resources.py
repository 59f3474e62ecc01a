#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml): puts the AARs' classes on the class path,
makes the asset database from src/main/sql, and runs Debian's aapt to make R classes and the resource
package (target/resources.ap_) that Robolectric loads."""
import glob, os, re, shutil, sqlite3, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = "target"


def unpack(aar_dir, out_dir, classes_dir):
    shutil.rmtree(out_dir, ignore_errors=True)
    dirs = []
    for aar in sorted(glob.glob(aar_dir + "/*.aar")):
        dest = os.path.join(out_dir, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [dest + "/classes.jar"] + glob.glob(dest + "/libs/*.jar"):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF")])
        dirs.append(dest)
    return dirs


def fix_res(res):
    """aapt 1 can't read some things aapt2 writes."""
    for path in glob.glob(res + "/*/*.xml"):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", new)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        if "/values" not in path:
            new = new.replace('="@id/', '="@+id/')
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def assets():
    out = T + "/assets"
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree("src/main/assets", out) if os.path.isdir("src/main/assets") else os.makedirs(out)
    for sql in glob.glob("src/main/sql/*.sql"):
        db = sqlite3.connect(os.path.join(out, os.path.basename(sql)[:-4] + ".sqlite"))
        db.executescript(open(sql, encoding="utf-8").read())
        db.commit()
        db.close()
    return out


def library_r(aars, gen):
    """Each library's own R class, with the names of its R.txt and the app's ids."""
    app = {}
    for line in open(T + "/R.txt"):
        kind, typ, name, value = line.rstrip("\n").split(" ", 3)
        app[(typ, name)] = (kind, value)
    for aar in aars:
        if not os.path.exists(aar + "/R.txt"):
            continue
        pkg = re.search(r'package="([^"]+)"', open(aar + "/AndroidManifest.xml", encoding="utf-8").read()).group(1)
        path = os.path.join(gen, pkg.replace(".", "/"), "R.java")
        if pkg == "com.ixdavan.common" or os.path.exists(path) or os.path.exists("src/main/java/" + pkg.replace(".", "/") + "/R.java"):
            continue
        types = {}
        for line in open(aar + "/R.txt"):
            parts = line.split(" ", 3)
            if len(parts) == 4 and (parts[1], parts[2]) in app:
                types.setdefault(parts[1], []).append(parts[2])
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("package %s;\n\npublic final class R {\n" % pkg)
            for typ, names in sorted(types.items()):
                f.write("  public static final class %s {\n" % typ)
                for name in names:
                    kind, value = app[(typ, name)]
                    f.write("    public static %s %s = %s;\n" % (kind, name, value))
                f.write("  }\n")
            f.write("}\n")


def main():
    os.chdir(sys.argv[1] if len(sys.argv) > 1 else ".")
    aars = unpack(T + "/aar", T + "/aar-res", T + "/classes")
    unpack(T + "/aar-test", T + "/aar-test-res", T + "/test-classes")
    res = ["src/main/res"]
    for aar in aars:
        if os.path.isdir(aar + "/res") and os.listdir(aar + "/res"):
            fix_res(aar + "/res")
            res.append(aar + "/res")
    gen = T + "/generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-A", assets(), "--custom-package", "com.ixdavan.common",
           "--extra-packages", "com.zentatix.lib.privacy", "--output-text-symbols", T,
           "-J", gen, "-F", T + "/resources.ap_"]
    for r in res:
        cmd += ["-S", r]
    subprocess.run(cmd, check=True)
    library_r(aars, gen)


main()
