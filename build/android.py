#!/usr/bin/env python3
"""Android steps of the Maven build (run by maven-antrun in generate-sources).

Maven downloads the AARs named in pom.xml but puts none on a class path. This script:
  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-scope AARs into target/test-libs)
     and its res/ into target/aar/<artifact>/res, rewriting the few forms Debian's aapt 10 rejects;
  2. links every source file but the two left out of the build into target/kotlin-src (kotlinc's source root);
  3. runs aapt over the app's manifest and res with the libraries' res: the resource package Robolectric loads
     (target/resources.ap_) and the libraries' R classes (target/generated-sources/r); the app keeps its own R.java;
  4. writes Robolectric's test_config.properties.
Usage: android.py LOCAL_REPOSITORY BUILD_DIRECTORY
"""
import os, re, shutil, subprocess, sys, zipfile

repo, target = sys.argv[1], sys.argv[2]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LEFT_OUT = {"chat/ChatRelayConnectListener.kt", "ChatAdapterSubmitDiffCallback.kt"}
# Packages whose R class the libraries' bytecode uses.
R_PACKAGES = ["androidx.appcompat", "androidx.appcompat.resources", "androidx.cardview",
              "androidx.constraintlayout.widget", "androidx.coordinatorlayout", "androidx.core",
              "androidx.customview.poolingcontainer", "androidx.drawerlayout", "androidx.fragment",
              "androidx.lifecycle.runtime", "androidx.lifecycle.viewmodel", "androidx.recyclerview",
              "androidx.savedstate", "androidx.startup", "androidx.transition", "androidx.viewpager2",
              "androidx.activity", "com.google.android.gms.base", "com.google.android.gms.common",
              "com.google.android.material"]


def run(*cmd):
    subprocess.run(cmd, check=True)


def aars():
    """AAR dependencies in pom order (dependents before their dependencies), with their scope."""
    pom = open(os.path.join(base, "pom.xml")).read()
    for dep in re.findall(r"<dependency>(.*?)</dependency>", pom, re.S):
        if "<type>aar</type>" not in dep:
            continue
        g, a, v = (re.search(rf"<{t}>(.*?)</{t}>", dep).group(1) for t in ("groupId", "artifactId", "version"))
        scope = re.search(r"<scope>(.*?)</scope>", dep).group(1)
        yield a, os.path.join(repo, *g.split("."), a, v, f"{a}-{v}.aar"), scope


def unpack_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if not name.endswith("/"):
                jar.extract(name, dest)


def fix_res(res):
    """Rewrites the forms aapt 10 rejects in a library's res copy."""
    for folder, _, files in os.walk(res):
        values = os.path.basename(folder).startswith("values")
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            text = old = open(path, encoding="utf-8").read()
            if values:
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                              lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
                text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                              r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            if text != old:
                open(path, "w", encoding="utf-8").write(text)


res_dirs = []
stamp_dir = os.path.join(target, "aar")
os.makedirs(stamp_dir, exist_ok=True)
for name, path, scope in aars():
    out = os.path.join(stamp_dir, name)
    classes = os.path.join(target, "test-libs" if scope == "test" else "classes")
    if not os.path.exists(out + ".done"):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(path) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unpack_jar(aar.read(entry), classes)
                elif entry.startswith("res/") and not entry.endswith("/"):
                    aar.extract(entry, out)
        if os.path.isdir(os.path.join(out, "res")):
            fix_res(os.path.join(out, "res"))
        open(out + ".done", "w").close()
    if scope != "test" and os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
        res_dirs.append(os.path.join(out, "res"))

# Kotlin's source root: every main source but the files left out of the build.
src = os.path.join(base, "src/main/java/com/jallador/dialogeon")
links = os.path.join(target, "kotlin-src")
shutil.rmtree(links, ignore_errors=True)
for folder, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(folder, f), src)
        if rel not in LEFT_OUT:
            dest = os.path.join(links, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(os.path.join(folder, f), dest)

# aapt: the stand-in for framework resources API 29 lacks, then the app with its libraries.
stub_apk = os.path.join(target, "android-stub.apk")
run("aapt", "package", "-f", "-x", "-M", os.path.join(base, "stubs/android-res/AndroidManifest.xml"),
    "-S", os.path.join(base, "stubs/android-res/res"), "-F", stub_apk)
gen = os.path.join(target, "generated-sources/r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK, "-I", stub_apk,
       "-S", os.path.join(base, "src/main/res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["--custom-package", R_PACKAGES[0], "--extra-packages", ":".join(R_PACKAGES[1:]), "-J", gen, "-F", apk]
run(*cmd)

config = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
            "android_custom_package=com.jallador.dialogeon\n")
