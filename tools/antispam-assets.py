#!/usr/bin/env python3
# Builds the engine's antispam data in src/main/assets (run from the project root), in the formats the readers fix:
#   antispam_profiles.db  AntiSpamUtil.readProfiles: XOR(XorInputStream key), int count, int len, "pkg#prob" joined by \t
#   model.db              NaiveBayesianSpamFilter.readModel, XOR'd: int version, float hamCutOff, float spamCutOff,
#                         int n, int len, n words joined by \t (UTF-8), n floats (spam probability of each word)
#   nbc.db                BayesianTextClassifier.loadBinary: int version, int len, JSON categories, int n, int len,
#                         n tokens joined by \t, then per token one float per category
# (the readers close the stream after their first try, so only the first format each tries can load)
#   ye_phone_tag          AntiSpamCallManager.loadPhoneLabels: line 1 {"tag":{id:name},"toVersion":N}, then number|tag|count
import json, struct

KEY = b"XOR_KEY_PLACEHOLDER"

def xor(data):
    return bytes(b ^ KEY[i % len(KEY)] for i, b in enumerate(data))

def write(name, data):
    with open("src/main/assets/" + name, "wb") as f:
        f.write(data)

profiles = "*#1".encode("utf-8")
write("antispam_profiles.db", xor(struct.pack(">ii", 1, len(profiles)) + profiles))

WORDS = [("中奖", 0.97), ("领奖", 0.97), ("代开", 0.98), ("发票", 0.95), ("贷款", 0.93), ("汇款", 0.9),
         ("退订", 0.85), ("优惠", 0.8), ("验证码", 0.2), ("开会", 0.1), ("吃饭", 0.1), ("回家", 0.1)]
words = "\t".join(w for w, _ in WORDS).encode("utf-8")
write("model.db", xor(struct.pack(">iffii", 201406080, 0.66, 0.91, len(WORDS), len(words)) + words
                      + b"".join(struct.pack(">f", p) for _, p in WORDS)))

CATEGORIES = [{"id": "cheat", "desc": "诈骗", "count": 100, "prob": 0.1},
              {"id": "ad", "desc": "广告", "count": 300, "prob": 0.3},
              {"id": "normal", "desc": "正常", "count": 600, "prob": 0.6}]
TOKENS = [("汇款", 0.6, 0.05, 0.02), ("账户", 0.5, 0.1, 0.1), ("冻结", 0.6, 0.01, 0.01), ("中奖", 0.5, 0.2, 0.01),
          ("优惠", 0.05, 0.6, 0.05), ("退订", 0.01, 0.7, 0.02), ("开会", 0.01, 0.01, 0.5), ("吃饭", 0.01, 0.02, 0.5)]
categories = json.dumps(CATEGORIES, ensure_ascii=False).encode("utf-8")
tokens = "\t".join(t[0] for t in TOKENS).encode("utf-8")
write("nbc.db", struct.pack(">ii", 201405290, len(categories)) + categories + struct.pack(">ii", len(TOKENS), len(tokens))
      + tokens + b"".join(struct.pack(">fff", *t[1:]) for t in TOKENS))

TAGS = {"0": "响铃一声", "1": "诈骗", "2": "保险", "3": "金融", "4": "中介", "5": "猎头", "6": "广告",
        "7": "外卖", "8": "快递", "9": "骚扰"}
write("ye_phone_tag", (json.dumps({"tag": TAGS, "toVersion": "201403200"}, ensure_ascii=False) + "\n").encode("utf-8"))
