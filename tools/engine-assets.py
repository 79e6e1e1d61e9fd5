#!/usr/bin/env python3
# Builds the optimizer engine's rule databases in src/main/assets (run from the project root):
#   ye_apptrash.db   table apptrash, read by garvorio.AppTrashRuleSet (app_cache = JSON of root paths and their rules)
#   ye_largedirs.db  table largedirs (+ largedirs_zh), read by garvorio.LargeDirRuleSet
import json, os, sqlite3

def rule(path, desc, file_type, depth, suggest, pkg=""):
    # depth: 0 = the root path itself, 1 = its sub folder, 2 = a sub folder below one more level
    return {"cache_path": path, "path_desp": desc, "file_type": file_type, "depth": depth,
            "clean_suggest": suggest, "package": pkg}

APPS = [  # app_name, app_type, package(s joined by '+'), root_path, rules (file_type 3 image 4 data 5 cache 6 download)
    ("WeChat", 1, "com.tencent.mm", "tencent/MicroMsg", [
        rule("tencent/MicroMsg/xlog", "Logs", 5, 1, 2),
        rule("tencent/MicroMsg/CheckResUpdate", "Update files", 6, 1, 2),
        rule("tencent/MicroMsg/WeiXin", "Saved pictures", 3, 1, 1)]),
    ("QQ", 1, "com.tencent.mobileqq+com.tencent.qqlite", "tencent/MobileQQ", [
        rule("tencent/MobileQQ/diskcache", "Image cache", 5, 1, 2),
        rule("tencent/MobileQQ/log", "Logs", 5, 1, 2)]),
    ("Sina Weibo", 1, "com.sina.weibo", "sina/weibo", [
        rule("sina/weibo/.weibo_pic_new", "Picture cache", 5, 1, 2),
        rule("sina/weibo/weibo", "Saved pictures", 3, 1, 1)]),
    ("Baidu Maps", 3, "com.baidu.BaiduMap", "BaiduMap", [
        rule("BaiduMap/tmp", "Temporary files", 5, 1, 2),
        rule("BaiduMap/vmp", "Offline maps", 4, 1, 1)]),
]

LARGE_DIRS = [  # dir_path (below the SD card root), name, description
    ("/UCDownloads", "UC Browser", "Downloads of UC Browser"),
    ("/kgmusic/download", "KuGou Music", "Downloaded songs"),
    ("/youku/offlinedata", "Youku", "Offline videos"),
    ("/baidu/netdisk", "Baidu Netdisk", "Downloaded files"),
]
LARGE_DIRS_ZH = [("/UCDownloads", "UC浏览器", "UC浏览器的下载"), ("/kgmusic/download", "酷狗音乐", "下载的歌曲"),
                 ("/youku/offlinedata", "优酷", "离线视频"), ("/baidu/netdisk", "百度网盘", "下载的文件")]

def create(name, statements, rows):
    path = os.path.join("src/main/assets", name)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("PRAGMA page_size = 1024")
    for sql in statements:
        db.execute(sql)
    for sql, values in rows:
        db.executemany(sql, values)
    db.commit()
    db.execute("VACUUM")
    db.close()

create("ye_apptrash.db",
       ["CREATE TABLE android_metadata (locale TEXT)",
        "CREATE TABLE apptrash (_id INTEGER PRIMARY KEY, app_name TEXT, app_type INTEGER, package TEXT,"
        " root_path TEXT, app_cache TEXT)"],
       [("INSERT INTO android_metadata VALUES (?)", [("en_US",)]),
        ("INSERT INTO apptrash (app_name, app_type, package, root_path, app_cache) VALUES (?, ?, ?, ?, ?)",
         [(n, t, p, r, json.dumps([{"root_path": r, "app_cache": json.dumps(rules)}], ensure_ascii=False))
          for n, t, p, r, rules in APPS])])

create("ye_largedirs.db",
       ["CREATE TABLE android_metadata (locale TEXT)",
        "CREATE TABLE largedirs (_id INTEGER PRIMARY KEY, dir_path TEXT, dir_name TEXT, dir_desc TEXT)",
        "CREATE TABLE largedirs_zh (_id INTEGER PRIMARY KEY, dir_path TEXT, dir_name TEXT, dir_desc TEXT)"],
       [("INSERT INTO android_metadata VALUES (?)", [("en_US",)]),
        ("INSERT INTO largedirs (dir_path, dir_name, dir_desc) VALUES (?, ?, ?)", LARGE_DIRS),
        ("INSERT INTO largedirs_zh (dir_path, dir_name, dir_desc) VALUES (?, ?, ?)", LARGE_DIRS_ZH)])
