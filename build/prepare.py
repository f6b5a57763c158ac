#!/usr/bin/env python3
"""Build step (generate-sources): puts each AAR's classes on the class path (support library names
mapped to androidx ones, as Jetifier does), runs Debian's aapt over
the app's and the AARs' resources, writes the R classes, the kotlinx.android.synthetic accessors of
the layouts the code imports, compiles the JNI stand-ins in stubs/native, and makes the stub
server's TLS key once (target/stub-server.p12) with its certificate in the test host's trust store
(target/stub-trust.p12)."""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FW = '/usr/share/android-framework-res/framework-res.apk'
APP = 'com.velneren.chat'
OWN_R = ['com.mivivex.base', 'com.mivivex.login', 'com.mivivex.chat']
GEN = T + '/generated-sources/aapt'
SYN = T + '/generated-sources/synthetic'
# The support library names that AARs built before androidx use, and their androidx names (as Jetifier maps them).
SUPPORT = {'android/support/annotation/NonNull': 'androidx/annotation/NonNull',
           'android/support/annotation/Nullable': 'androidx/annotation/Nullable',
           'android/support/v4/app/ActivityCompat': 'androidx/core/app/ActivityCompat',
           'android/support/v4/content/PermissionChecker': 'androidx/core/content/PermissionChecker',
           'android/support/v7/app/AlertDialog': 'androidx/appcompat/app/AlertDialog',
           'android/support/v7/app/AppCompatActivity': 'androidx/appcompat/app/AppCompatActivity'}
# The size of each constant pool entry other than Utf8, by tag.
CP_SIZE = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}


def jetify(data):
    """A class file with the SUPPORT names in its constant pool's Utf8 entries mapped to their androidx names."""
    out, i, k = bytearray(data[:10]), 10, 1
    while k < int.from_bytes(data[8:10], 'big'):
        tag = data[i]
        if tag == 1:
            n = int.from_bytes(data[i + 1:i + 3], 'big')
            text = data[i + 3:i + 3 + n]
            for old, new in SUPPORT.items():
                text = text.replace(old.encode(), new.encode())
            out += bytes([1]) + len(text).to_bytes(2, 'big') + text
            i += 3 + n
        else:
            out += data[i:i + CP_SIZE[tag]]
            i += CP_SIZE[tag]
            k += 1 if tag in (5, 6) else 0
        k += 1
    return bytes(out + data[i:])


def unpack(kind, classes):
    aars = []
    for aar in sorted(glob.glob(f'{T}/aar/{kind}/*.aar')):
        out = f'{T}/aar-x/{os.path.basename(aar)[:-4]}'
        if not os.path.exists(out + '/.done'):
            shutil.rmtree(out, ignore_errors=True)
            zipfile.ZipFile(aar).extractall(out)
            for jar in [out + '/classes.jar'] + glob.glob(out + '/libs/*.jar'):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist() if not n.endswith('module-info.class')])
                        for n in z.namelist():
                            if n.endswith('.class') and b'android/support/' in (data := z.read(n)):
                                open(f'{classes}/{n}', 'wb').write(jetify(data))
            open(out + '/.done', 'w').close()
        aars.append(out)
    return aars


def framework_attrs():
    cache = T + '/framework-attrs.txt'
    if not os.path.exists(cache):
        dump = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True).stdout
        open(cache, 'w').write('\n'.join(sorted(set(re.findall(r'android:attr/(\w+)', dump)))))
    return set(open(cache).read().split())


def rewrite_res(src, dst, attrs):
    """Idempotent rewrites of an AAR's res that aapt v1 rejects (never the app's own res)."""
    def known(m):
        return m.group(1) in attrs
    macros = {}
    for p in glob.glob(src + '/values*/*.xml'):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(p, encoding='utf-8').read()))
    for d in os.listdir(src):
        q = re.search(r'-v(\d+)', d)
        if q and int(q.group(1)) > 29:
            continue
        os.makedirs(f'{dst}/{d}', exist_ok=True)
        for f in os.listdir(f'{src}/{d}'):
            p = f'{src}/{d}/{f}'
            if not f.endswith('.xml'):
                shutil.copy(p, f'{dst}/{d}/{f}')
                continue
            x = open(p, encoding='utf-8').read()
            x = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', x)
            x = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', x)
            x = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', x)
            x = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', x)
            x = x.replace('="@id/', '="@+id/')
            x = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', x)
            for k, v in macros.items():
                x = x.replace('@macro/' + k, v)
            x = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', x)
            x = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if known(m) else '', x)
            x = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', lambda m: m.group(0) if known(m) else '', x)
            x = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if known(m) or m.group(1) in ('id',) else '', x)
            open(f'{dst}/{d}/{f}', 'w', encoding='utf-8').write(x)


def read_rtxt(path):
    table = {}
    for line in open(path):
        m = re.match(r'(int\[\]|int) (\w+) (\w+) (.*)', line.strip())
        if m:
            table[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return table


def write_r(pkg, names, table):
    by_type = {}
    for t, n in names:
        v = table.get((t, n))
        if v is None and t == 'styleable' and n.endswith('_android_lStar'):
            v = table.get((t, n.replace('_android_lStar', '_lStar')))
        if v is not None:
            by_type.setdefault(t, {})[n] = v
    out = [f'package {pkg};', 'public final class R {']
    for t in sorted(by_type):
        out.append(f'  public static final class {t} {{')
        for n, (jt, v) in sorted(by_type[t].items()):
            out.append(f'    public static {jt} {n} = {v};')
        out.append('  }')
    out.append('}')
    d = f'{GEN}/{pkg.replace(".", "/")}'
    os.makedirs(d, exist_ok=True)
    open(d + '/R.java', 'w').write('\n'.join(out) + '\n')


def synthetic():
    shutil.rmtree(SYN, ignore_errors=True)
    used = set()
    for root in ('src/main/java',):
        for dp, _, fs in os.walk(root):
            for f in fs:
                if f.endswith('.kt'):
                    used |= set(re.findall(r'import kotlinx\.android\.synthetic\.main\.(\w+)(\.view)?\.\*',
                                           open(os.path.join(dp, f), encoding='utf-8').read()))
    for layout, view in sorted(used):
        x = open(f'src/main/res/layout/{layout}.xml', encoding='utf-8').read()
        ids = {}
        for tag, body in re.findall(r'<([\w.]+)((?:\s+[\w:]+="[^"]*")*)\s*/?>', x):
            m = re.search(r'android:id="@\+?id/(\w+)"', body)
            if not m or m.group(1) in ids:
                continue
            if tag in ('include', 'merge', 'fragment', 'View', 'ViewStub', 'SurfaceView', 'TextureView'):
                tag = 'android.view.' + ('View' if tag in ('include', 'merge', 'fragment') else tag)
            elif tag == 'WebView':
                tag = 'android.webkit.WebView'
            elif '.' not in tag:
                tag = 'android.widget.' + tag
            ids[m.group(1)] = tag
        pkg = f'kotlinx.android.synthetic.main.{layout}' + ('.view' if view else '')
        lines = ['@file:Suppress("all")', f'package {pkg}', f'import {APP}.R', '']
        for i, t in ids.items():
            if view:
                lines.append(f'val android.view.View.{i}: {t} get() = findViewById(R.id.{i})')
            else:
                lines.append(f'val android.app.Activity.{i}: {t} get() = findViewById(R.id.{i})')
                lines.append(f'val android.app.Dialog.{i}: {t} get() = findViewById(R.id.{i})')
                lines.append(f'val androidx.fragment.app.Fragment.{i}: {t} get() = requireView().findViewById(R.id.{i})')
        d = f'{SYN}/{pkg.replace(".", "/")}'
        os.makedirs(d, exist_ok=True)
        open(d + '/Synthetic.kt', 'w').write('\n'.join(lines) + '\n')


def natives():
    jh = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    os.makedirs(T + '/native', exist_ok=True)
    for c in sorted(glob.glob('stubs/native/*.c')):
        so = f'{T}/native/lib{os.path.basename(c)[:-2]}.so'
        if not os.path.exists(so) or os.path.getmtime(so) < os.path.getmtime(c):
            subprocess.run(['gcc', '-shared', '-fPIC', '-O1', f'-I{jh}/include', f'-I{jh}/include/linux',
                            '-o', so, c, '-lpthread'], check=True)


def tls_key():
    """The stub server's self-signed key for 127.0.0.1 and localhost, and a trust store holding only its
    certificate, which surefire's argLine gives the test JVM as its CA store (javax.net.ssl.trustStore)."""
    jh = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    keytool, key, trust, cert = jh + '/bin/keytool', T + '/stub-server.p12', T + '/stub-trust.p12', T + '/stub-server.crt'
    if os.path.exists(key) and os.path.exists(trust):
        return
    for f in (key, trust, cert):
        if os.path.exists(f):
            os.remove(f)
    subprocess.run([keytool, '-genkeypair', '-alias', 'stub', '-keyalg', 'EC', '-groupname', 'secp256r1',
                    '-dname', 'CN=localhost', '-ext', 'SAN=ip:127.0.0.1,dns:localhost', '-validity', '3650',
                    '-storetype', 'PKCS12', '-keystore', key, '-storepass', 'changeit'], check=True, capture_output=True)
    subprocess.run([keytool, '-exportcert', '-alias', 'stub', '-keystore', key, '-storepass', 'changeit',
                    '-rfc', '-file', cert], check=True, capture_output=True)
    subprocess.run([keytool, '-importcert', '-noprompt', '-alias', 'stub', '-file', cert, '-storetype', 'PKCS12',
                    '-keystore', trust, '-storepass', 'changeit'], check=True, capture_output=True)


def main():
    os.makedirs(T + '/classes', exist_ok=True)
    os.makedirs(T + '/test-classes', exist_ok=True)
    aars = unpack('main', T + '/classes')
    unpack('test', T + '/test-classes')
    attrs = framework_attrs()
    res_dirs, pkgs = [], {}
    for out in aars:
        pkg = re.search(r'package="([^"]+)"', open(out + '/AndroidManifest.xml').read()).group(1)
        if os.path.exists(out + '/R.txt'):
            pkgs.setdefault(pkg, set()).update(read_rtxt(out + '/R.txt'))
        if os.path.isdir(out + '/res') and os.listdir(out + '/res'):
            dst = out + '/res-aapt'
            if not os.path.exists(dst):
                rewrite_res(out + '/res', dst, attrs)
            res_dirs.append(dst)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-S', 'src/main/res']
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    cmd += ['-I', FW, '-J', GEN, '--output-text-symbols', T, '-F', T + '/app.ap_']
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        raise SystemExit(r.stdout + r.stderr)
    table = read_rtxt(T + '/R.txt')
    for pkg, names in pkgs.items():
        if pkg != APP:
            write_r(pkg, names, table)
    app_r = open(f'{GEN}/{APP.replace(".", "/")}/R.java').read()
    for pkg in OWN_R:
        d = f'{GEN}/{pkg.replace(".", "/")}'
        os.makedirs(d, exist_ok=True)
        open(d + '/R.java', 'w').write(app_r.replace(f'package {APP};', f'package {pkg};', 1))
    synthetic()
    natives()
    tls_key()


if __name__ == '__main__':
    main()
