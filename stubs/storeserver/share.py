#!/usr/bin/env python3
# Stand-in for the content of the store router's SMB share (smb://<gateway>/huaxiayou/), written from what the
# store app reads there (MktSmbMgr, MyJSONObject, Apk.createFromJson, Category, Music/Video, AbsMedia, ActivityWritePhone,
# AppUpdateVersion, PluginCache): one disk folder sda1/ holding index.dat (the XOREncryption of the JSON, with the
# key of com.evreria.ead.XOREncryption), apks/ (real APKs built with Debian's aapt and signed with the JDK's
# jarsigner), images/, video/ (music and video), file/phone, mainapps.apk (the store app's update), the about page
# that the local server serves under /cache/, and an empty uploadcache/ for the app's log files.
# Usage: share.py <share folder> <work folder>; samba.sh runs it.
import base64, json, os, random, re, shutil, struct, subprocess, sys, time, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
SRC = os.path.join(ROOT, 'src', 'main', 'java', 'com', 'evreria')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PHONES = [('13800138000', '店员甲'), ('13900139000', '店员乙'), ('13700137000', '店员丙')]
# (name, package, versionCode, category, pushType, padding bytes)
APPS = [('捕鱼达人', 'com.store.fish', 3, 1, 1, 8 << 20),
        ('消消乐', 'com.store.match', 2, 1, 1, 0),
        ('天气通', 'com.store.weather', 5, 2, 1, 0),
        ('记事本', 'com.store.notes', 1, 2, 2, 0)]
CATEGORIES = [(1, '游戏'), (2, '工具')]
MUSIC = [(1, '茉莉花', 'jasmine.mp3', 300 << 10)]
VIDEOS = [(2, '门店介绍', 'store.mp4', 600 << 10)]
UPDATE = ('华夏市场', 'com.evreria.cathaymarket', 2, '1.8.0')


def source(path, pattern):
    with open(os.path.join(SRC, path), encoding='utf-8') as f:
        return re.search(pattern, f.read()).group(1)


def b64(s):
    return base64.b64encode(s.encode('utf-8')).decode('ascii')


def png(path, rgb, size=48):
    row = b'\0' + bytes(rgb) * size
    body = zlib.compress(row * size)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', body) + chunk(b'IEND', b''))


def noise(path, n, seed):
    with open(path, 'wb') as f:
        f.write(random.Random(seed).randbytes(n))


def apk(work, out, label, pkg, code, name, padding):
    """Builds and signs an APK with the given package and versionCode; padding bytes go to an asset."""
    d = os.path.join(work, pkg)
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(os.path.join(d, 'assets'))
    with open(os.path.join(d, 'AndroidManifest.xml'), 'w', encoding='utf-8') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" '
                'android:versionCode="%d" android:versionName="%s">\n'
                '  <uses-sdk android:minSdkVersion="8"/>\n  <application android:label="%s"/>\n</manifest>\n'
                % (pkg, code, name, label))
    cmd = ['aapt', 'package', '-f', '-M', os.path.join(d, 'AndroidManifest.xml'), '-I', FRAMEWORK, '-F', out]
    if padding:
        noise(os.path.join(d, 'assets', 'data.ogg'), padding, pkg)
        cmd += ['-A', os.path.join(d, 'assets')]
    subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL)
    ks = os.path.join(work, 'store.keystore')
    if not os.path.exists(ks):
        subprocess.run(['keytool', '-genkeypair', '-keystore', ks, '-storepass', 'storepass', '-keypass', 'storepass',
                        '-alias', 'store', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
                        '-dname', 'CN=store'], check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    subprocess.run(['jarsigner', '-keystore', ks, '-storepass', 'storepass', out, 'store'], check=True,
                   stdout=subprocess.DEVNULL)
    return os.path.getsize(out)


def main(share, work):
    shutil.rmtree(share, ignore_errors=True)
    os.makedirs(work, exist_ok=True)
    root = os.path.join(share, 'sda1')
    for sub in ('apks', 'images', 'video', 'file', 'uploadcache', 'about'):
        os.makedirs(os.path.join(root, sub))
    port = source('cathaymarket/util/MktConst.java', r'LOCAL_HTTP_PORT = (\d+);')
    key = source('ead/XOREncryption.java', r'KEY = "([^"]*)"\.getBytes').encode('utf-8')

    apps = []
    for i, (label, pkg, code, cate, push, padding) in enumerate(APPS):
        url, logo = '%s%d.apk' % (pkg, code), '%s.png' % pkg
        size = apk(work, os.path.join(root, 'apks', url), label, pkg, code, '%d.0' % code, padding)
        png(os.path.join(root, 'images', logo), (40 + 50 * i, 160, 220 - 40 * i))
        apps.append({'appName': b64(label), 'appUrl': url, 'appLogoUrl': logo, 'appSize': size,
                     'appIntroduction': label, 'starLevel': 4, 'appVersion': '%d.0' % code, 'appId': 100 + i,
                     'packageName': pkg, 'versionCode': code, 'catagoryId': cate,
                     'downloadNum': str(1000 * (i + 1) ** 3), 'apkurl': '', 'indexes': len(APPS) - i,
                     'pushType': push})
    media = {'music': MUSIC, 'video': VIDEOS}
    lists = {}
    for kind, items in media.items():
        lists[kind + 'List'] = [{kind + 'ShowName': b64(show), kind + 'Id': mid, kind + 'Name': fname,
                                 kind + 'Status': 'valid', kind + 'Length': n} for mid, show, fname, n in items]
        for mid, show, fname, n in items:
            noise(os.path.join(root, 'video', fname), n, fname)

    label, pkg, code, name = UPDATE
    market = apk(work, os.path.join(root, 'mainapps.apk'), label, pkg, code, name, 0)
    with open(os.path.join(root, 'file', 'phone'), 'w', encoding='utf-8') as f:
        f.write(';'.join(','.join(p) for p in PHONES))
    png(os.path.join(root, 'about', 'logo.png'), (200, 30, 30))
    with open(os.path.join(root, 'about', 'index.html'), 'w', encoding='utf-8') as f:
        f.write('<html><head><meta charset="utf-8"><title>关于我们</title></head><body>'
                '<img src="logo.png"/><h1>华夏市场</h1><p>本店应用由门店网络免费提供。</p></body></html>\n')

    index = {'versionCode': code, 'versionName': name, 'marketSize': market,
             'checkpoint': int(time.time() * 1000), 'id': 'HX-STORE-01', 'luckyDrawCount': 5,
             'aboutUs': 'http://update.market.example/page/about',
             'offLineAboutUs': 'http://localhost:%s/cache/about/index.html' % port,
             'catagorys': [{'catagoryName': b64(n), 'catagoryId': c, 'indexes': len(CATEGORIES) - c + 1}
                           for c, n in CATEGORIES],
             'appList': apps}
    index.update(lists)
    data = json.dumps(index, ensure_ascii=False).encode('utf-8')
    with open(os.path.join(root, 'index.dat'), 'wb') as f:
        f.write(bytes(b ^ key[i % len(key)] for i, b in enumerate(data)))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
