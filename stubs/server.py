#!/usr/bin/env python3
"""Stand-in for the business server of 商服宝 (com.ralnonia.custservice), which can't be had.

It replaces the server behind GlobalConfig.HOST_URL (BASE_URL = HOST_URL + "ryx-payment/") and behind
GlobalConfig.FILE_UPLOAD_URL (".../master/", for public/file/uploadBase64), both on one port, answering only the
calls the app makes. Every answer is computed from the data file (stubs/data.json by default: users, merchants with
their real-name status and business rules, transactions, the current version) and from what it has received since
it started (tokens it issued, bindings user -> merchants, uploaded files, real-name submissions, collected infos).
Python 3 standard library only. It never talks to anything but its own clients.

    python3 stubs/server.py --port P [--tls-port Q] [--data stubs/data.json] [--upload-dir DIR] [--verbose]

Port 0 (the default) picks a free port. Plain HTTP listens on --port; the same routes are served over TLS on
--tls-port with a server certificate of the stand-in CA and a client certificate signed by that CA required
(stubs/certs/, made by stubs/certs/make.sh). Once both listen it prints one line, `READY http=<port> tls=<port>`,
and nothing more on stdout (log lines only with --verbose, on stderr). It runs until killed.
Answers are JSON {"code": "0000" | failing code, "msg": text, "result": ...}; the update file
(GET ryx-payment/public/update/ryxcust_update.html) is the data's "version" object itself; its apkUrl is served as
bytes (looked up beside the data file, then in stubs/). Uploaded files are served back at master/<file_path>.
For tests: GET /_state answers the state as JSON (received requests, tokens, bindings, statuses, uploads,
real-name submissions, collected infos); GET or POST /_reset reloads the data file and forgets all state.
The data's optional "tokens" {token: login_name} are valid from the start, so a test can skip the login.
"""
import argparse, base64, binascii, hashlib, http.server, json, os, re, secrets, ssl, sys, tempfile, threading
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
CERTS = os.path.join(HERE, "certs")
BASE, UPLOAD = "ryx-payment/", "master/"
INTERNAL = ("real", "rules")  # merchant fields of the data file that merchInfo does not show
LOGIN_KEYS = ("login_name",)
PASSWORD_KEYS = ("password",)
IMAGE_KEY = re.compile(r"(_path|_img\d)$")


class Fail(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


def fail(code, msg):
    raise Fail(code, msg)


def norm(v):
    return re.sub(r"[-:\s]", "", str(v if v is not None else "")).upper()


def safe_name(s, default):
    return re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(str(s or ""))).lstrip(".") or default


class Stub:
    def __init__(self, data_path, upload_dir):
        self.data_path, self.upload_dir = os.path.abspath(data_path), upload_dir
        self.lock = threading.RLock()
        self.reset()

    def reset(self):
        with open(self.data_path, encoding="utf-8") as f:
            self.data = d = json.load(f)
        self.users = {u["login_name"]: u for u in d.get("users", [])}
        self.merchants = {m["merch_id"].upper(): m for m in d.get("merchants", [])}
        self.tokens = dict(d.get("tokens", {}))
        self.bindings = {n: [m.upper() for m in u.get("merchs", [])] for n, u in self.users.items()}
        self.statuses = {k: dict({"status": "00", "bank_code": "", "message": ""}, **m.get("real", {}))
                         for k, m in self.merchants.items()}
        self.requests, self.uploads, self.realnames, self.collects = [], [], [], []

    def state(self):
        return {"data": self.data_path, "upload_dir": self.upload_dir, "tokens": self.tokens,
                "bindings": self.bindings, "statuses": self.statuses, "uploads": self.uploads,
                "realnames": self.realnames, "collectinfos": self.collects, "requests": self.requests}

    # ---- helpers -------------------------------------------------------------------------------------------
    def user_of(self, form, params=None):
        token = form.get("token") or (params or {}).get("token") or ""
        return self.tokens.get(token) or fail("1002", "token无效")

    def owned(self, user, merch_id):
        mid = str(merch_id or "").strip().upper()
        if not mid:
            fail("3000", "缺少商户编号")
        if mid not in self.merchants:
            fail("3001", "商户不存在")
        if mid not in self.bindings.setdefault(user, []):
            fail("3005", "该商户未绑定到当前用户")
        return mid

    def check_images(self, p, keys):
        for k in keys:
            v = str(p.get(k) or "")
            if not v:
                fail("5002", "缺少图片：" + k)
            if not any(v.endswith(u["file_path"]) for u in self.uploads):
                fail("5003", "图片未上传：" + k)

    def find_tran(self, p):
        keys = [k for k in ("merch_id", "term_id", "tran_ls", "tran_date", "tran_time", "host_serial") if norm(p.get(k))]
        if not {"tran_ls", "host_serial"} & set(keys):
            fail("4000", "缺少交易信息")
        for t in self.data.get("transactions", []):
            if all(norm(t.get(k)) == norm(p[k]) for k in keys):
                return t
        fail("4001", "交易不存在")

    def new_token(self, user):
        token = "tk" + secrets.token_hex(12)
        self.tokens[token] = user
        return token

    # ---- the calls (path below BASE or UPLOAD -> handler(form, params) -> result or (result, msg)) ----------
    def login(self, form, p):
        name = next((str(s[k]) for s in (form, p) for k in LOGIN_KEYS if s.get(k)), "")
        password = next((str(s[k]) for s in (form, p) for k in PASSWORD_KEYS if s.get(k)), "")
        if not name or not password:
            fail("1005", "请输入用户名和密码")
        u = self.users.get(name)
        if not u or str(u.get("password")) != password:
            fail("1003", "用户名或密码错误")
        return {"token": self.new_token(name)}, "登录成功"

    def refresh(self, form, p):
        old = p.get("token") or form.get("token") or ""
        user = self.tokens.pop(old, None) or fail("1002", "token无效")
        return {"token": self.new_token(user), "login_name": user}, "续期成功"

    def merch_count(self, form, p):
        return str(len(self.bindings.setdefault(self.user_of(form), [])))

    def merch_info(self, form, p):
        user = self.user_of(form)
        return {"merchs": [{k: v for k, v in self.merchants[mid].items() if k not in INTERNAL}
                           for mid in self.bindings.setdefault(user, [])]}

    def bind(self, form, p):
        user = self.user_of(form)
        mid = str(p.get("merch_id") or "").strip().upper()
        person, person_id = str(p.get("legal_person") or "").strip(), str(p.get("legal_person_id") or "").strip()
        if not (mid and person and person_id):
            fail("3000", "请填写商户编号、法人姓名和法人身份证号")
        m = self.merchants.get(mid) or fail("3001", "商户不存在")
        if m["legal_person"] != person or m["legal_person_id"].upper() != person_id.upper():
            fail("3002", "法人信息与商户不符")
        mine = self.bindings.setdefault(user, [])
        if mid in mine:
            fail("3003", "该商户已绑定")
        if any(mid in b for b in self.bindings.values()):
            fail("3006", "该商户已被其他用户绑定")
        if len(mine) >= int(self.data.get("max_merchs", 3)):
            fail("3004", "绑定商户已达上限")
        mine.append(mid)
        return str(len(mine)), "绑定成功"

    def real(self, form, p):
        return dict(self.statuses[self.owned(self.user_of(form), p.get("merch_id"))])

    def upload_real(self, form, p):
        user = self.user_of(form)
        mid = self.owned(user, p.get("merch_id"))
        m, st = self.merchants[mid], self.statuses[mid]
        if st["status"] not in ("00", "04"):
            fail("3007", "资料正在审核，请勿重复提交" if st["status"] == "01" else "该商户已完成实名认证")
        if str(p.get("legal_person") or "") != m["legal_person"] or \
                str(p.get("legal_person_id") or "").upper() != m["legal_person_id"].upper():
            fail("3002", "法人信息与商户不符")
        self.check_images(p, ["card_img1", "card_img2"] + ([] if p.get("real_flag") == "01" else ["merch_img1", "merch_img2"]))
        st.update(status="01", message="")
        self.realnames.append({"user": user, "merch_id": mid, "params": p})
        return dict(st), "提交成功"

    def business_rule(self, form, p):
        mid = self.owned(self.user_of(form), p.get("merch_id"))
        kind = p.get("business_type")
        if kind not in ("T0", "D0", "D1"):
            fail("3008", "业务类型错误")
        r = self.merchants[mid].get("rules", {}).get(kind) or {}
        return {"business_type": r.get("business_type", "N"), "business_content": r.get("business_content", "该业务暂未开通")}

    def unread(self, form, p):
        return str(self.users.get(self.user_of(form), {}).get("unread", 0))

    def t0_check(self, form, p):
        user, t = self.user_of(form), self.find_tran(p)
        self.owned(user, t["merch_id"])
        if str(p.get("check_code") or "") != str(t["check_code"]):
            fail("4002", "小票校验码错误")
        return "", "校验成功"

    def collect(self, form, p):
        user, t = self.user_of(form), self.find_tran(p)
        self.owned(user, t["merch_id"])
        if "check_code" in p and str(p["check_code"]) != str(t["check_code"]):
            fail("4002", "小票校验码错误")
        self.check_images(p, ["bill_path"] + sorted(k for k in p if IMAGE_KEY.search(k) and k != "bill_path"))
        self.collects.append({"collect_id": str(len(self.collects) + 1), "user": user, "params": p})
        return {"collect_id": self.collects[-1]["collect_id"]}, "采集信息提交成功"

    def upload_base64(self, form, p):
        content = re.sub(r"\s", "", str(p.get("filecontent") or ""))
        if not content:
            fail("5001", "文件内容为空")
        try:
            raw = base64.b64decode(content, validate=True)
        except (binascii.Error, ValueError):
            fail("5001", "文件内容无法解码")
        tag = safe_name(p.get("upload_tag"), "default")
        rel = "upload/%s/%04d_%s" % (tag, len(self.uploads) + 1, safe_name(p.get("filename"), "file"))
        full = os.path.join(self.upload_dir, *rel.split("/"))
        os.makedirs(os.path.dirname(full), exist_ok=True)
        with open(full, "wb") as f:
            f.write(raw)
        self.uploads.append({"file_path": rel, "filename": p.get("filename"), "upload_tag": p.get("upload_tag"),
                             "size": len(raw), "sha256": hashlib.sha256(raw).hexdigest(), "stored": full})
        return {"file_path": rel}, "上传成功"

    ROUTES = {BASE + "public/custservice/login": login, BASE + "public/cstoken/refresh": refresh,
              BASE + "custservice/user/merch/count": merch_count, BASE + "custservice/merchInfo": merch_info,
              BASE + "custservice/merchInfo/count": bind, BASE + "custservice/merch/real": real,
              BASE + "custservice/merch/upload/real": upload_real, BASE + "custservice/app/business_rule": business_rule,
              BASE + "custservice/affiche/unread": unread, BASE + "custservice/t0/check": t0_check,
              BASE + "custservice/t0/collectinfo": collect,
              UPLOAD + "public/file/uploadBase64": upload_base64}

    def call(self, path, form):
        """Answers an API call: (http status, answer dict), or None when path is no API call."""
        handler = self.ROUTES.get(path)
        if handler is None:
            return None
        text = form.get("params") or ""
        try:
            p = json.loads(text) if text.strip() else {}
        except ValueError:
            p = None
        try:
            if not isinstance(p, dict):
                fail("9999", "参数格式错误")
            out = handler(self, form, p)
            result, msg = out if isinstance(out, tuple) else (out, "成功")
            return p, {"code": "0000", "msg": msg, "result": result}
        except Fail as e:
            return p, {"code": e.code, "msg": e.msg, "result": ""}
        except Exception as e:  # a data file lacking something: say so rather than drop the connection
            return p, {"code": "9000", "msg": "stand-in error: %r" % e, "result": ""}

    def file_for(self, path):
        """Bytes of a file the server hands out by GET (the update package, uploaded files), or None."""
        v = self.data.get("version")
        apk = re.sub("/+", "/", str(v.get("apkUrl") or "") if isinstance(v, dict) else "").strip("/")
        if apk and path == BASE + apk:
            for d in (os.path.dirname(self.data_path), HERE):
                f = os.path.join(d, *apk.split("/"))
                if ".." not in apk.split("/") and os.path.isfile(f):
                    return open(f, "rb").read()
        for u in self.uploads:
            if path == UPLOAD + u["file_path"]:
                return open(u["stored"], "rb").read()
        return None


def shorten(p):
    return {k: ("<%d chars>" % len(str(v)) if k == "filecontent" else v) for k, v in p.items()}


class Handler(http.server.BaseHTTPRequestHandler):
    server_version = "custservice-stand-in"

    def log_message(self, fmt, *args):
        if self.server.verbose:
            sys.stderr.write("stub %s\n" % (fmt % args))

    def body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if n == 0:
                    while self.rfile.readline().strip():
                        pass
                    return data
                data += self.rfile.read(n)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, status, body, ctype="application/json;charset=UTF-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.serve()

    def do_POST(self):
        self.serve()

    def serve(self):
        stub = self.server.stub
        url = urllib.parse.urlsplit(self.path)
        path = re.sub("/+", "/", url.path).strip("/")
        form = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        if self.command == "POST":
            form.update(urllib.parse.parse_qsl(self.body().decode("utf-8", "replace"), keep_blank_values=True))
        with stub.lock:
            if path == "_state":
                return self.send(200, stub.state())
            if path == "_reset":
                stub.reset()
                return self.send(200, {"code": "0000", "msg": "reset", "result": ""})
            answer, params, data = stub.call(path, form), None, None
            ctype = "application/json;charset=UTF-8"
            if answer is not None:
                params, answer = answer
                status, body = 200, answer
            elif self.command == "GET" and path == BASE + "public/update/ryxcust_update.html" and stub.data.get("version"):
                v = stub.data["version"]  # a text in the data is sent as it is (a broken answer)
                status, body, ctype = 200, v.encode("utf-8") if isinstance(v, str) else v, "text/html;charset=UTF-8"
            elif self.command == "GET" and (data := stub.file_for(path)) is not None:
                status, body = 200, data
                ctype = "application/vnd.android.package-archive" if path.endswith(".apk") else "application/octet-stream"
            else:
                status, body = 404, {"code": "0404", "msg": "no such call: " + path, "result": ""}
            rec = dict(form)
            if isinstance(params, dict) and "filecontent" in params:
                rec["params"] = json.dumps(shorten(params), ensure_ascii=False)
            tls = isinstance(self.connection, ssl.SSLSocket)
            cert = self.connection.getpeercert() if tls else None
            stub.requests.append({"method": self.command, "path": path, "raw_path": url.path, "tls": tls,
                                  "client_cn": dict(x[0] for x in cert["subject"]).get("commonName") if cert else None,
                                  "form": rec, "params": shorten(params) if isinstance(params, dict) else None,
                                  "status": status, "code": answer["code"] if answer else None})
        self.send(status, body, ctype)


class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, port, stub, ssl_ctx, verbose):
        super().__init__(("127.0.0.1", port), Handler)
        self.stub, self.ssl_ctx, self.verbose = stub, ssl_ctx, verbose

    def finish_request(self, request, client_address):
        request.settimeout(60)
        if self.ssl_ctx is None:
            return super().finish_request(request, client_address)
        with self.ssl_ctx.wrap_socket(request, server_side=True) as tls:  # handshake in the request's thread
            super().finish_request(tls, client_address)

    def handle_error(self, request, client_address):
        if self.verbose:
            sys.stderr.write("stub %s: %r\n" % (client_address, sys.exc_info()[1]))


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, default=0, help="plain HTTP port (0: a free one)")
    ap.add_argument("--tls-port", type=int, default=0, help="TLS port, client certificate required (0: a free one)")
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"), help="data file")
    ap.add_argument("--upload-dir", help="where uploaded files are stored (default: a new temporary directory)")
    ap.add_argument("--verbose", action="store_true", help="log requests on stderr")
    a = ap.parse_args()
    stub = Stub(a.data, os.path.abspath(a.upload_dir or tempfile.mkdtemp(prefix="custservice-uploads-")))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(CERTS, "server.crt"), os.path.join(CERTS, "server.key"))
    ctx.verify_mode = ssl.CERT_REQUIRED
    ctx.load_verify_locations(os.path.join(CERTS, "ca.crt"))
    plain, tls = Server(a.port, stub, None, a.verbose), Server(a.tls_port, stub, ctx, a.verbose)
    threading.Thread(target=tls.serve_forever, daemon=True).start()
    print("READY http=%d tls=%d" % (plain.server_address[1], tls.server_address[1]), flush=True)
    plain.serve_forever()


if __name__ == "__main__":
    main()
