#!/usr/bin/env python3
"""Stand-in for AR-простір's own JSON server and for the public web services the app asks.

It stands in for:
  * the app's server (SocialRepository.DEFAULT_SERVER, set in the app through the saved server
    address, prefs arspace_social/server_url): /api/... for accounts and tokens, friends, presence,
    community, marks, AR posts with likes, comments and reports, feedback, app version and config;
    errors are JSON {error, code} with the HTTP status, as data/ServerApi.kt reads them;
  * Overpass's interpreter, Wikipedia's api.php (geosearch, extracts) and Nominatim (reverse,
    search), reached as /<host>/<path> (e.g. /overpass-api.de/api/interpreter) when the app's
    public-services base (system property arspace.web, see data/Net.kt) is http://HOST:PORT/;
    they answer from places.json beside this file, by distance and name.

Python 3 standard library only, one process, everything in memory:
    python3 stubs/server/server.py --port 8080     (--port 0 picks a free port; the first line
                                                     printed names the address)
"""
import argparse, json, math, os, re, secrets, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PLACES = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.json"), encoding="utf-8"))
LOCK = threading.RLock()
USERS, TOKENS, MARKS, POSTS, COMMENTS, FEEDBACK = {}, {}, {}, {}, {}, []
REQUESTS, FRIENDS = set(), set()           # (from_id, to_id) pending; frozenset({a, b}) friends
CONFIG = {"announcement": "", "versionName": "2.2.1", "versionCode": 2}
PRESENCE_TTL = 30 * 60                      # seconds a shared position stays visible
MAX_BODY = 2_000_000


class ApiError(Exception):
    def __init__(self, status, error, code):
        super().__init__(error)
        self.status, self.error, self.code = status, error, code


def haversine(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371000.0 * math.asin(math.sqrt(a))


def today():
    return time.strftime("%Y-%m-%d")


def num(body, key, required=True):
    v = body.get(key)
    if isinstance(v, (int, float)) and not isinstance(v, bool) and math.isfinite(v):
        return float(v)
    if required:
        raise ApiError(400, "Некоректне поле «%s»" % key, "bad_request")
    return None


def bbox_of(q):
    try:
        a = [float(x) for x in q["bbox"][0].split(",")]
        if len(a) == 4:
            return a
    except (KeyError, ValueError):
        pass
    raise ApiError(400, "Некоректна область карти", "bad_bbox")


def in_bbox(o, b):
    return b[0] <= o["lon"] <= b[2] and b[1] <= o["lat"] <= b[3]


# --- people ---------------------------------------------------------------------------------

def friends_of(uid):
    return {x for pair in FRIENDS if uid in pair for x in pair if x != uid}


def relation(me, uid):
    if me is None or me == uid:
        return None
    if uid in friends_of(me):
        return "friend"
    return "sent" if (me, uid) in REQUESTS else "incoming" if (uid, me) in REQUESTS else None


def level(u):
    return 1 + u["stats"]["bonuses"] // 100


def profile_json(u):
    return {"id": u["id"], "name": u["name"], "emoji": u["emoji"], "friendCode": u["friendCode"],
            "publicProfile": u["publicProfile"], "level": level(u), **u["stats"], "pioneer": u["pioneer"],
            "banned": False, "banReason": None,
            "incomingRequests": sum(1 for a, b in REQUESTS if b == u["id"]),
            "friendsCount": len(friends_of(u["id"])),
            "marksCount": sum(1 for m in MARKS.values() if m["owner"] == u["id"]),
            "announcement": CONFIG["announcement"], "publicMarksEnabled": True, "premoderation": False}


def person_json(u, me):
    p = {"id": u["id"], "name": u["name"], "emoji": u["emoji"], "level": level(u), **u["stats"],
         "pioneer": u["pioneer"], "active": u["active"], "me": u["id"] == me,
         "marks": sum(1 for m in MARKS.values() if m["owner"] == u["id"])}
    r = relation(me, u["id"])
    if r:
        p["relation"] = r
    return p


def new_code():
    while True:
        c = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(6))
        if all(u["friendCode"] != c for u in USERS.values()):
            return c


def new_token(uid):
    t = secrets.token_urlsafe(24)
    TOKENS[t] = uid
    return t


# --- visibility of marks and posts ------------------------------------------------------------

def can_see(item, me):
    if item["owner"] == me:
        return True
    if item["status"] != "active":
        return False
    v = item["visibility"]
    return v == "public" or (v == "friends" and me is not None and item["owner"] in friends_of(me))


def author(uid):
    u = USERS.get(uid, {"id": uid, "name": "", "emoji": "🧭"})
    return {"id": u["id"], "name": u["name"], "emoji": u["emoji"]}


def mark_json(m, me):
    return {"id": m["id"], "title": m["title"], "note": m["note"], "emoji": m["emoji"], "lat": m["lat"],
            "lon": m["lon"], "poiId": m["poiId"], "poiName": m["poiName"], "visibility": m["visibility"],
            "pioneer": m["pioneer"], "date": m["date"], "author": author(m["owner"]), "mine": m["owner"] == me,
            "friend": me is not None and m["owner"] in friends_of(me), "status": m["status"]}


def post_json(p, me):
    return {"id": p["id"], "kind": p["kind"], "caption": p["caption"], "lat": p["lat"], "lon": p["lon"],
            "elev": p["elev"], "geometry": p["geometry"], "likes": len(p["likes"]),
            "comments": sum(1 for c in COMMENTS.values() if c["post"] == p["id"]), "liked": me in p["likes"],
            "date": p["date"], "author": author(p["owner"]), "mine": p["owner"] == me,
            "visibility": p["visibility"], "status": p["status"],
            "friend": me is not None and p["owner"] in friends_of(me)}


def comment_json(c, me):
    return {"id": c["id"], "text": c["text"], "date": c["date"], "author": author(c["owner"]),
            "mine": c["owner"] == me}


def visibility(body):
    v = body.get("visibility", "friends")
    if v not in ("private", "friends", "public"):
        raise ApiError(400, "Невідома видимість", "bad_visibility")
    return v


def report(item, me, reason):
    if item["owner"] == me:
        raise ApiError(400, "Не можна скаржитися на власний запис", "own_item")
    if me in item["reports"]:
        raise ApiError(409, "Ви вже надіслали скаргу на цей запис", "already_reported")
    item["reports"][me] = str(reason or "")[:500]
    if len(item["reports"]) >= 3:          # three different people hide it until a moderator looks
        item["status"] = "hidden"
    return {"message": "Скаргу надіслано"}


def owned(table, oid, me, what):
    item = table.get(oid)
    if item is None or not can_see(item, me):
        raise ApiError(404, "%s не знайдено" % what, "not_found")
    if item["owner"] != me:
        raise ApiError(403, "Це не ваш запис", "forbidden")
    return item


# --- the app's server -------------------------------------------------------------------------

def api(method, parts, q, body, me):
    """Returns (status, json) for /api/...; me is the caller's id or None."""
    route = "/".join("{}" if i and parts[i - 1] in ("friends", "marks", "posts", "comments") else s
                     for i, s in enumerate(parts))
    arg = [s for i, s in enumerate(parts) if i and parts[i - 1] in ("friends", "marks", "posts", "comments")]
    key = (method, route)
    if key == ("GET", "config"):
        return {"announcement": CONFIG["announcement"]}
    if key == ("GET", "app/version"):
        url = "https://arspace.example/download/arspace-%s.apk" % CONFIG["versionName"]
        return {"versionName": CONFIG["versionName"], "versionCode": CONFIG["versionCode"], "notes": "",
                "full": {"url": url}, "lite": {"url": url.replace(".apk", "-lite.apk")}}
    if key == ("POST", "auth/register"):
        uid = uuid.uuid4().hex[:12]
        name = str(body.get("name") or "").strip()[:32] or "Мандрівник"
        USERS[uid] = {"id": uid, "name": name, "emoji": str(body.get("emoji") or "🧭"), "friendCode": new_code(),
                      "publicProfile": False, "platform": body.get("platform", ""), "pioneer": 0, "active": today(),
                      "stats": {"bonuses": 0, "discovered": 0, "scans": 0}, "presence": None}
        return {"token": new_token(uid), "me": profile_json(USERS[uid])}
    if key == ("POST", "feedback"):
        if not str(body.get("text") or "").strip():
            raise ApiError(400, "Напишіть текст відгуку", "empty_text")
        FEEDBACK.append(dict(body, user=me, date=today()))
        return {"message": "Дякуємо! Відгук №%d отримано" % len(FEEDBACK)}
    if key == ("GET", "community"):
        people = [u for u in USERS.values() if u["publicProfile"] or u["id"] == me]
        field = "pioneer" if q.get("sort", [""])[0] == "pioneer" else "bonuses"
        people.sort(key=lambda u: -(u["pioneer"] if field == "pioneer" else u["stats"]["bonuses"]))
        return {"people": [person_json(u, me) for u in people[:100]]}
    if key == ("GET", "ar/nearby"):
        try:
            lat, lon, r = float(q["lat"][0]), float(q["lon"][0]), float(q.get("r", ["200"])[0])
        except (KeyError, ValueError):
            raise ApiError(400, "Некоректні координати", "bad_request")
        near = [(haversine(lat, lon, p["lat"], p["lon"]), p) for p in POSTS.values() if can_see(p, me)]
        return {"posts": [post_json(p, me) for d, p in sorted(near, key=lambda x: x[0]) if d <= min(r, 5000)]}
    if key == ("GET", "ar/map"):
        b = bbox_of(q)
        return {"posts": [post_json(p, me) for p in POSTS.values() if can_see(p, me) and in_bbox(p, b)][:500]}
    if key == ("GET", "ar/activity"):
        b, cells, n = bbox_of(q), {}, 12    # a 12x12 grid over the asked window
        for p in POSTS.values():
            if can_see(p, me) and in_bbox(p, b):
                ij = (min(n - 1, int((p["lat"] - b[1]) / max(b[3] - b[1], 1e-9) * n)),
                      min(n - 1, int((p["lon"] - b[0]) / max(b[2] - b[0], 1e-9) * n)))
                c = cells.setdefault(ij, {"lat": 0.0, "lon": 0.0, "count": 0, "drawings": 0, "models": 0, "likes": 0})
                c["lat"] += p["lat"]; c["lon"] += p["lon"]; c["count"] += 1; c["likes"] += len(p["likes"])
                c["models" if p["kind"] == "model" else "drawings"] += 1
        for c in cells.values():
            c["lat"] /= c["count"]; c["lon"] /= c["count"]
        return {"cells": list(cells.values())}
    if key == ("GET", "ar/posts/{}"):
        p = POSTS.get(arg[0])
        if p is None or not can_see(p, me):
            raise ApiError(404, "Допис не знайдено", "not_found")
        return {"post": post_json(p, me)}
    if key == ("GET", "ar/posts/{}/comments"):
        api("GET", ["ar", "posts", arg[0]], q, body, me)
        cs = sorted((c for c in COMMENTS.values() if c["post"] == arg[0]), key=lambda c: c["t"])
        return {"comments": [comment_json(c, me) for c in cs]}
    if key == ("GET", "marks") and "poi" in q:
        return {"marks": [mark_json(m, me) for m in MARKS.values() if m["poiId"] == q["poi"][0] and can_see(m, me)]}
    if key == ("GET", "marks") and "bbox" in q:
        b = bbox_of(q)
        return {"marks": [mark_json(m, me) for m in MARKS.values() if can_see(m, me) and in_bbox(m, b)][:500]}
    if key == ("GET", "ar/posts") and q.get("mine") != ["1"]:
        ps = [p for p in POSTS.values() if can_see(p, me)]
        ps.sort(key=lambda p: (len(p["likes"]), p["t"]) if q.get("sort") == ["top"] else p["t"], reverse=True)
        return {"posts": [post_json(p, me) for p in ps[:200]]}

    if me is None:
        raise ApiError(401, "Потрібен вхід: ключ не знайдено", "unauthorized")
    u = USERS[me]
    u["active"] = today()
    if key == ("GET", "me"):
        return {"me": profile_json(u)}
    if key == ("POST", "me"):
        if "name" in body:
            name = str(body["name"] or "").strip()
            if not 2 <= len(name) <= 32:
                raise ApiError(400, "Ім'я — від 2 до 32 символів", "bad_name")
            u["name"] = name
        if body.get("emoji"):
            u["emoji"] = str(body["emoji"])
        if "publicProfile" in body:
            u["publicProfile"] = bool(body["publicProfile"])
        if isinstance(body.get("stats"), dict):
            for k in u["stats"]:
                u["stats"][k] = max(0, int(body["stats"].get(k, u["stats"][k]) or 0))
        return {"me": profile_json(u)}
    if key == ("POST", "me/token"):
        for t in [t for t, uid in TOKENS.items() if uid == me]:
            del TOKENS[t]
        return {"token": new_token(me)}
    if key == ("DELETE", "me"):
        for t in [t for t, uid in TOKENS.items() if uid == me]:
            del TOKENS[t]
        for table in (MARKS, POSTS, COMMENTS):
            for k in [k for k, v in table.items() if v["owner"] == me]:
                del table[k]
        REQUESTS.difference_update({r for r in REQUESTS if me in r})
        FRIENDS.difference_update({f for f in FRIENDS if me in f})
        del USERS[me]
        return {"ok": True}
    if key == ("GET", "friends"):
        return {"friends": [person_json(USERS[f], me) for f in friends_of(me)],
                "incoming": [person_json(USERS[a], me) for a, b in REQUESTS if b == me],
                "outgoing": [person_json(USERS[b], me) for a, b in REQUESTS if a == me]}
    if key == ("POST", "friends"):
        code = str(body.get("code") or "").strip().upper()
        other = body.get("userId") or next((x for x, v in USERS.items() if code and v["friendCode"] == code), None)
        if other not in USERS:
            raise ApiError(404, "Людину з таким кодом не знайдено", "not_found")
        if other == me:
            raise ApiError(400, "Це ваш власний код", "self")
        if other in friends_of(me):
            return {"message": "Ви вже друзі"}
        if (other, me) in REQUESTS:        # they asked first: asking back accepts
            REQUESTS.discard((other, me)); FRIENDS.add(frozenset((me, other)))
            return {"message": "Тепер ви друзі"}
        REQUESTS.add((me, other))
        return {"message": "Запит надіслано"}
    if key == ("POST", "friends/{}"):
        if (arg[0], me) not in REQUESTS:
            raise ApiError(404, "Запит не знайдено", "not_found")
        REQUESTS.discard((arg[0], me)); FRIENDS.add(frozenset((me, arg[0])))
        return {"message": "Тепер ви друзі"}
    if key == ("DELETE", "friends/{}"):
        FRIENDS.discard(frozenset((me, arg[0]))); REQUESTS.discard((me, arg[0])); REQUESTS.discard((arg[0], me))
        return {"ok": True}
    if key in (("POST", "presence"), ("GET", "presence")):
        src = body if method == "POST" else {k: float(v[0]) for k, v in q.items() if k in ("lat", "lon")}
        lat, lon = num(src, "lat"), num(src, "lon")
        if method == "POST":
            u["presence"] = {"lat": lat, "lon": lon, "accuracy": num(body, "accuracy", False) or 0.0,
                             "heading": num(body, "heading", False), "mood": body.get("mood") or "", "t": time.time()}
        out = []
        for f in friends_of(me):
            pr = USERS[f]["presence"]
            if pr and time.time() - pr["t"] <= PRESENCE_TTL:
                out.append({"id": f, "name": USERS[f]["name"], "emoji": USERS[f]["emoji"], "lat": pr["lat"],
                            "lon": pr["lon"], "accuracy": pr["accuracy"], "heading": pr["heading"], "mood": pr["mood"],
                            "distance": round(haversine(lat, lon, pr["lat"], pr["lon"]), 1),
                            "age": int(time.time() - pr["t"])})
        return {"friends": sorted(out, key=lambda f: f["distance"])}
    if key == ("DELETE", "presence"):
        u["presence"] = None
        return {"ok": True}
    if key == ("GET", "marks"):
        scope = q.get("scope", ["all"])[0]
        ms = [m for m in MARKS.values() if can_see(m, me) and (
            scope == "all" or (scope == "mine" and m["owner"] == me) or
            (scope == "friends" and m["owner"] in friends_of(me)) or (scope == "public" and m["visibility"] == "public"))]
        ms.sort(key=lambda m: m["t"], reverse=True)
        return {"marks": [mark_json(m, me) for m in ms[:int(q.get("limit", ["300"])[0])]]}
    if key == ("POST", "marks"):
        title = str(body.get("title") or "").strip()
        if len(title) < 2:
            raise ApiError(400, "Назва — щонайменше 2 символи", "bad_title")
        lat, lon, vis, poi = num(body, "lat"), num(body, "lon"), visibility(body), body.get("poiId")
        if vis == "public" and not poi:      # public marks off a landmark are rounded to ~100 m
            lat, lon = round(lat, 3), round(lon, 3)
        pioneer = bool(poi) and all(m["poiId"] != poi for m in MARKS.values())
        u["pioneer"] += pioneer
        mid = uuid.uuid4().hex[:12]
        MARKS[mid] = {"id": mid, "owner": me, "title": title[:60], "note": str(body.get("note") or "")[:280],
                      "emoji": body.get("emoji") or "📍", "lat": lat, "lon": lon, "visibility": vis, "poiId": poi,
                      "poiName": body.get("poiName"), "pioneer": pioneer, "date": today(), "status": "active",
                      "reports": {}, "t": time.time()}
        return {"mark": mark_json(MARKS[mid], me), "pioneer": pioneer,
                "message": "Ви перші відмітили це місце!" if pioneer else "Мітку збережено"}
    if key == ("POST", "marks/{}"):
        m = owned(MARKS, arg[0], me, "Мітку")
        if "visibility" in body:
            m["visibility"] = visibility(body)
            return {"mark": mark_json(m, me), "message": "Видимість змінено"}
        m["lat"], m["lon"] = num(body, "lat"), num(body, "lon")
        return {"mark": mark_json(m, me), "message": "Мітку переміщено"}
    if key == ("DELETE", "marks/{}"):
        del MARKS[owned(MARKS, arg[0], me, "Мітку")["id"]]
        return {"ok": True}
    if key == ("POST", "marks/{}/report"):
        m = MARKS.get(arg[0])
        if m is None or not can_see(m, me):
            raise ApiError(404, "Мітку не знайдено", "not_found")
        return report(m, me, body.get("reason"))
    if key == ("GET", "ar/posts"):
        ps = sorted((p for p in POSTS.values() if p["owner"] == me), key=lambda p: p["t"], reverse=True)
        return {"posts": [post_json(p, me) for p in ps]}
    if key == ("POST", "ar/posts"):
        lat, lon, elev = num(body, "lat"), num(body, "lon"), num(body, "elev", False) or 0.0
        if not isinstance(body.get("geometry"), dict):
            raise ApiError(400, "Немає геометрії", "bad_geometry")
        pid = uuid.uuid4().hex[:12]
        POSTS[pid] = {"id": pid, "owner": me, "kind": str(body.get("kind") or "drawing"),
                      "caption": str(body.get("caption") or "")[:140], "visibility": visibility(body), "lat": lat,
                      "lon": lon, "elev": elev, "geometry": body["geometry"], "likes": set(), "date": today(),
                      "status": "active", "reports": {}, "t": time.time()}
        return {"post": post_json(POSTS[pid], me), "message": "Опубліковано"}
    if key == ("POST", "ar/posts/{}"):
        p = owned(POSTS, arg[0], me, "Допис")
        if "lat" in body or "lon" in body:
            p["lat"], p["lon"] = num(body, "lat"), num(body, "lon")
        if num(body, "elev", False) is not None:
            p["elev"] = body["elev"]
        if isinstance(body.get("geometry"), dict):
            p["geometry"] = body["geometry"]
        if "caption" in body:
            p["caption"] = str(body["caption"] or "")[:140]
        return {"post": post_json(p, me)}
    if key == ("DELETE", "ar/posts/{}"):
        owned(POSTS, arg[0], me, "Допис")
        del POSTS[arg[0]]
        for c in [c for c, v in COMMENTS.items() if v["post"] == arg[0]]:
            del COMMENTS[c]
        return {"ok": True}
    if key == ("POST", "ar/posts/{}/like"):
        p = api("GET", ["ar", "posts", arg[0]], q, body, me) and POSTS[arg[0]]
        p["likes"].symmetric_difference_update({me})
        return {"liked": me in p["likes"], "likes": len(p["likes"])}
    if key == ("POST", "ar/posts/{}/comments"):
        api("GET", ["ar", "posts", arg[0]], q, body, me)
        text = str(body.get("text") or "").strip()
        if not text:
            raise ApiError(400, "Порожній коментар", "empty_text")
        cid = uuid.uuid4().hex[:12]
        COMMENTS[cid] = {"id": cid, "post": arg[0], "owner": me, "text": text[:500], "date": today(), "t": time.time()}
        return {"comment": comment_json(COMMENTS[cid], me)}
    if key == ("DELETE", "ar/comments/{}"):
        c = COMMENTS.get(arg[0])
        if c is None:
            raise ApiError(404, "Коментар не знайдено", "not_found")
        if me not in (c["owner"], POSTS.get(c["post"], {}).get("owner")):
            raise ApiError(403, "Це не ваш коментар", "forbidden")
        del COMMENTS[arg[0]]
        return {"ok": True}
    if key == ("POST", "ar/posts/{}/report"):
        api("GET", ["ar", "posts", arg[0]], q, body, me)
        return report(POSTS[arg[0]], me, body.get("reason"))
    raise ApiError(404, "Невідомий запит: %s /api/%s" % (method, "/".join(parts)), "not_found")


# --- public services --------------------------------------------------------------------------

FILTER = re.compile(r'\[(!?)"([^"]+)"(?:(=|!=|~|!~)"([^"]*)")?\]')


def tag_ok(tags, neg, k, op, v):
    if neg:
        return k not in tags
    if op is None:
        return k in tags
    if op == "=":
        return tags.get(k) == v
    if op == "!=":
        return tags.get(k) != v
    hit = k in tags and re.search(v, tags[k]) is not None
    return hit if op == "~" else not hit


def overpass(form):
    """Runs the nwr(around:R,LAT,LON)[filters] statements of the QL over places.json."""
    ql = parse_qs(form).get("data", [""])[0]
    out, seen = [], set()
    for m in re.finditer(r'nwr\(around:([\d.]+),([-\d.]+),([-\d.]+)\)((?:\[[^\]]*\])*)', ql):
        r, lat, lon = map(float, m.group(1, 2, 3))
        filters = FILTER.findall(m.group(4))
        for e in PLACES["osm"]:
            if (e["type"], e["id"]) in seen or haversine(lat, lon, e["lat"], e["lon"]) > r:
                continue
            if all(tag_ok(e["tags"], neg == "!", k, op or None, v) for neg, k, op, v in filters):
                seen.add((e["type"], e["id"]))
                pos = {"lat": e["lat"], "lon": e["lon"]}
                out.append(dict({"type": e["type"], "id": e["id"], "tags": e["tags"]},
                                **(pos if e["type"] == "node" else {"center": pos})))
    return {"version": 0.6, "generator": "arspace stand-in", "elements": out}


def wikipedia(lang, q):
    pages = [p for p in PLACES["wiki"] if p["lang"] == lang]
    if q.get("generator") == ["geosearch"]:
        lat, lon = map(float, q["ggscoord"][0].split("|"))
        r, limit = min(float(q.get("ggsradius", ["1000"])[0]), 10000), int(q.get("ggslimit", ["10"])[0])
        near = sorted((haversine(lat, lon, p["lat"], p["lon"]), p) for p in pages if "lat" in p)
        hits = [p for d, p in near if d <= r][:limit]
        if not hits:
            return {"batchcomplete": True}
        return {"batchcomplete": True, "query": {"pages": [dict(
            {"pageid": p["pageid"], "ns": 0, "title": p["title"], "index": i + 1, "description": p["description"],
             "coordinates": [{"lat": p["lat"], "lon": p["lon"], "primary": True, "globe": "earth"}]},
            **({"thumbnail": {"source": p["thumb"], "width": 480, "height": 320}} if p.get("thumb") else {}))
            for i, p in enumerate(hits)]}}
    if "extracts" in q.get("prop", [""])[0]:
        ids = q.get("pageids", [""])[0].split("|")
        titles = q.get("titles", [""])[0].split("|")
        hits = [p for p in pages if str(p["pageid"]) in ids or p["title"] in titles]
        if not hits:
            return {"batchcomplete": True, "query": {"pages": [{"ns": 0, "title": titles[0], "missing": True}]}}
        return {"batchcomplete": True, "query": {"pages": [
            {"pageid": p["pageid"], "ns": 0, "title": p["title"], "extract": p.get("extract", "")} for p in hits]}}
    return {"error": {"code": "badvalue", "info": "The stand-in answers geosearch and extracts only."}}


def named_places():
    for a in PLACES["areas"]:
        yield a["names"], ", ".join(a["address"].values()), a["lat"], a["lon"]
    for p in PLACES["wiki"]:
        yield [p["title"]], p["title"], p["lat"], p["lon"]
    for e in PLACES["osm"]:
        names = [v for k, v in e["tags"].items() if k == "name" or k.startswith("name:")]
        if names:
            yield names, ", ".join([names[0]] + [v for k, v in e["tags"].items() if k.startswith("addr:")]), e["lat"], e["lon"]


def nominatim(path, q):
    if path == "reverse":
        lat, lon = float(q["lat"][0]), float(q["lon"][0])
        d, a = min(((haversine(lat, lon, a["lat"], a["lon"]), a) for a in PLACES["areas"]), key=lambda x: x[0])
        if d > a.get("radius", 30000):
            return {"error": "Unable to geocode"}
        return {"lat": str(a["lat"]), "lon": str(a["lon"]), "display_name": ", ".join(a["address"].values()),
                "address": a["address"]}
    words = q.get("q", [""])[0].lower().split()
    hits = [(name, lat, lon) for names, name, lat, lon in named_places()
            if words and all(any(w in n.lower() for n in names) for w in words)]
    return [{"display_name": n, "lat": str(la), "lon": str(lo)} for n, la, lo in hits[:int(q.get("limit", ["10"])[0])]]


# --- HTTP -------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        url = urlsplit(self.path)
        q = parse_qs(url.query)
        parts = [s for s in url.path.split("/") if s]
        size = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(size) if size else b""
        try:
            if size > MAX_BODY:
                raise ApiError(413, "Завеликий об'єкт для публікації", "too_large")
            if parts[:1] == ["api"]:
                try:
                    body = json.loads(raw or b"{}")
                except ValueError:
                    raise ApiError(400, "Некоректний JSON", "bad_json")
                auth = self.headers.get("Authorization") or ""
                with LOCK:
                    me = TOKENS.get(auth[7:]) if auth.startswith("Bearer ") else None
                    self.send(200, api(method, parts[1:], q, body if isinstance(body, dict) else {}, me))
            elif parts and "overpass" in parts[0] and parts[1:] == ["api", "interpreter"]:
                self.send(200, overpass(raw.decode("utf-8") if method == "POST" else url.query))
            elif parts and parts[0].endswith(".wikipedia.org") and parts[1:] == ["w", "api.php"]:
                self.send(200, wikipedia(parts[0].split(".")[0], q))
            elif parts and parts[0].startswith("nominatim.") and parts[1:] in (["reverse"], ["search"]):
                self.send(200, nominatim(parts[1], q))
            else:
                raise ApiError(404, "Не знайдено: " + url.path, "not_found")
        except ApiError as e:
            self.send(e.status, {"error": e.error, "code": e.code})
        except (KeyError, ValueError, TypeError) as e:
            self.send(400, {"error": "Некоректний запит: %s" % e, "code": "bad_request"})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def log_message(self, fmt, *args):
        if os.environ.get("ARSPACE_SERVER_LOG"):
            super().log_message(fmt, *args)


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--announcement", default="")
    args = ap.parse_args()
    CONFIG["announcement"] = args.announcement
    srv = ThreadingHTTPServer((args.host, args.port), Handler)
    print("listening on http://%s:%d" % (args.host, srv.server_address[1]), flush=True)
    srv.serve_forever()
