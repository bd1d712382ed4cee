#!/usr/bin/env python3
"""Android build step that Maven runs before compiling (see pom.xml): fetches the libraries of
android-deps.txt, puts their classes into target/classes (test-only ones into target/test-classes),
packages the app's and the libraries' resources with aapt, compiles the libraries' R classes and
writes the test config through which Robolectric finds the manifest and the resources.
Usage: android_build.py PROJECT_DIR MVN"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

root, mvn = sys.argv[1], sys.argv[2]
target = os.path.join(root, "target")
work = os.path.join(target, "android")
deps_file = os.path.join(root, "buildtools", "android-deps.txt")
framework = "/usr/share/android-framework-res/framework-res.apk"
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")

def run(*cmd):
    subprocess.run(cmd, check=True)

def main_and_test_deps():
    main, test = [], []
    current = main
    for line in open(deps_file):
        line = line.strip()
        if line == "# test":
            current = test
        elif line and not line.startswith("#"):
            current.append(line.split(":"))
    return main, test

def fetch(deps):
    libs = os.path.join(work, "libs")
    entries = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>\n" for g, a, v, t in deps)
    pom = os.path.join(work, "deps-pom.xml")
    with open(pom, "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId>"
                "<artifactId>android-deps</artifactId><version>1</version>"
                f"<dependencies>\n{entries}</dependencies></project>\n")
    run(mvn, "-B", "-q", "-f", pom,
        "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies",
        "-DoutputDirectory=" + libs, "-Dmdep.prependGroupId=true")
    return lambda g, a, v, t: os.path.join(libs, f"{g}.{a}-{v}.{t}")

def extract_jar(source, classes):
    with zipfile.ZipFile(source) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.endswith("module-info.class") \
                    or name.startswith("META-INF/versions/") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", name):
                continue
            path = os.path.join(classes, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(jar.read(name))

def extract_aar(source, classes, res_dirs, packages):
    name = os.path.basename(source)[:-4]
    unpacked = os.path.join(work, "aar", name)
    with zipfile.ZipFile(source) as aar:
        aar.extractall(unpacked)
    for jar in [os.path.join(unpacked, "classes.jar")] + glob.glob(os.path.join(unpacked, "libs", "*.jar")):
        if os.path.exists(jar):
            extract_jar(jar, classes)
    if res_dirs is None:
        return
    res = os.path.join(unpacked, "res")
    r_txt = os.path.join(unpacked, "R.txt")
    if os.path.isdir(res) and os.listdir(res):
        fix_resources(res)
        res_dirs.append(res)
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        lib_manifest = open(os.path.join(unpacked, "AndroidManifest.xml")).read()
        packages.append(re.search(r'package="([^"]+)"', lib_manifest).group(1))

# aapt 1 and framework-res.apk (API 29) don't know some forms and resources that newer libraries use.
FIXES = [
    (re.compile(r'<id name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
    (re.compile(r'\s*<item name="android:(lStar|clipToOutline)">[^<]*</item>'), ""),
    (re.compile(r'\s*<attr name="android:(lStar|clipToOutline)"\s*/>'), ""),
    (re.compile(r'\s+android:(lStar|clipToOutline)="[^"]*"'), ""),
    (re.compile(r'@android:color/system_[a-z0-9_]+'), "#FF808080"),
    (re.compile(r'@android:dimen/system_app_widget_[a-z_]+'), "16dp"),
]

def fix_resources(res):
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = original = open(path, encoding="utf-8").read()
        for pattern, replacement in FIXES:
            text = pattern.sub(replacement, text)
        if text != original:
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)

def main():
    main_deps, test_deps = main_and_test_deps()
    stamp = os.path.join(work, "stamp")
    digest = hashlib.sha256(open(deps_file, "rb").read() + open(__file__, "rb").read()).hexdigest()
    if not (os.path.exists(stamp) and open(stamp).read() == digest):
        shutil.rmtree(work, ignore_errors=True)
        os.makedirs(os.path.join(work, "assets"))
        path_of = fetch(main_deps + test_deps)
        res_dirs, packages = [], []
        for deps, classes, res in ((main_deps, "classes", res_dirs), (test_deps, "test-classes", None)):
            for g, a, v, t in deps:
                if t == "jar":
                    extract_jar(path_of(g, a, v, t), os.path.join(target, classes))
                else:
                    extract_aar(path_of(g, a, v, t), os.path.join(target, classes), res, packages)
        with open(os.path.join(work, "res-dirs"), "w") as f:
            f.write("\n".join(res_dirs) + "\n" + ":".join(sorted(set(packages))))
        with open(stamp, "w") as f:
            f.write(digest)
    *res_dirs, packages = open(os.path.join(work, "res-dirs")).read().split("\n")
    gen = os.path.join(work, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    sources = ["-S", os.path.join(root, "src", "main", "res")]
    for res in res_dirs:
        sources += ["-S", res]
    run("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-I", framework,
        "-M", manifest, *sources, "--extra-packages", packages, "-J", gen,
        "-F", os.path.join(work, "app.ap_"))
    # The app's own R class is src/main/java/cc/miledor/oboeru_app/R.java; its ids are pinned in
    # res/values/public.xml.
    os.remove(os.path.join(gen, "cc", "miledor", "oboeru_app", "R.java"))
    run("javac", "-nowarn", "-d", os.path.join(target, "classes"),
        *glob.glob(os.path.join(gen, "**", "*.java"), recursive=True))
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\n"
                f"android_merged_assets={os.path.join(work, 'assets')}\n"
                f"android_resource_apk={os.path.join(work, 'app.ap_')}\n"
                "android_custom_package=cc.miledor.oboeru_app\n")

main()
