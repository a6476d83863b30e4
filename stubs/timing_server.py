#!/usr/bin/env python3
"""Stand-in for the timing PC (the Windows kart-timing program on the LAN) that the TV app talks to.

It serves the TV part of the PC's HTTP protocol on 127.0.0.1 only: pairing (announce, status and
the operator's approval), the board read from a JSON file at each request, the club logo and the
spoken announcements as WAV tones. Python standard library only; see README.md.
"""
import argparse
import io
import json
import math
import os
import random
import secrets
import struct
import threading
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
devices = {}  # deviceId -> {"name", "code", "status", "token"}
lock = threading.Lock()


def tone(text):
    """A 440 Hz tone as long as the text would take to say (about 4 characters a second)."""
    rate, seconds = 8000, max(0.5, len(text) / 4.0)
    frames = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / rate)))
                      for i in range(int(rate * seconds)))
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(frames)
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return {}

    def board(self):
        with open(self.server.data, encoding="utf-8") as f:
            return json.load(f)

    def do_POST(self):
        path = urlparse(self.path).path
        req = self.body()
        dev_id = str(req.get("deviceId", ""))
        if path == "/api/tv/pair/announce":
            if self.server.tv_off:
                return self.reply(404, {"error": "TV viewing is off"})
            if not dev_id:
                return self.reply(400, {"error": "deviceId missing"})
            with lock:
                d = devices.setdefault(dev_id, {"code": "%04d" % random.randint(0, 9999),
                                                "status": "pending", "token": ""})
                d["name"] = req.get("deviceName", "")
                print("announce %s (%s), code %s, %s" % (dev_id, d["name"], d["code"], d["status"]), flush=True)
                return self.reply(200, {"serverUrl": "http://" + self.headers.get("Host", ""),
                                        "status": d["status"], "token": d["token"], "code": d["code"]})
        if path == "/api/tv/pair/approve":
            with lock:
                d = devices.get(dev_id)
                if d is None:
                    return self.reply(404, {"error": "unknown device"})
                if d["status"] != "approved":
                    d["status"], d["token"] = "approved", secrets.token_hex(16)
                return self.reply(200, {"status": d["status"], "token": d["token"]})
        self.reply(404, {"error": "not found"})

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/api/tv/pair/status":
            with lock:
                d = devices.get(q.get("deviceId", ""))
            if d is None:
                return self.reply(200, {"status": "unknown", "token": ""})
            return self.reply(200, {"status": d["status"], "token": d["token"]})
        if url.path == "/api/tv/board":
            tok = q.get("token", "")
            with lock:
                given = any(tok and d["token"] == tok for d in devices.values())
            if not given:
                return self.reply(401, {"error": "token refused"})
            return self.reply(200, self.board())
        if url.path == "/api/announce/audio":
            items = self.board().get("announce", {}).get("items", [])
            text = next((i.get("text", "") for i in items if str(i.get("seq")) == q.get("seq")), None)
            if text is None:
                return self.reply(404, {"error": "no such announcement"})
            return self.reply(200, tone(text), "audio/wav")
        logo = self.board().get("logo")
        if logo and url.path == logo:
            with open(os.path.join(HERE, os.path.basename(logo)), "rb") as f:
                return self.reply(200, f.read(), "image/png")
        self.reply(404, {"error": "not found"})

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=5000)
    ap.add_argument("--data", default=os.path.join(HERE, "board.json"))
    ap.add_argument("--tv-off", action="store_true", help="answer announce with 404")
    a = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.data, srv.tv_off = a.data, a.tv_off
    print("timing PC stand-in on http://127.0.0.1:%d, board %s" % (a.port, a.data), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
