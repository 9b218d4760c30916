#!/usr/bin/env python3
# Stand-in for the Wi-Fi video camera the app finds and controls: it answers SSDP M-SEARCH on a
# loopback UDP port and serves, on a loopback HTTP port, its UPnP device description, the Web API
# the app polls and commands (getdevinfo, camid, getcurprop, rec, drivelens, crop, ae, ctrlop), a
# live HLS playlist with filler MPEG-TS segments (nothing in them decodes) and a PNG icon.
# Everything binds 127.0.0.1. Prints "camera ready" once listening and runs until killed.
#
# Example: python3 stubs/camera.py --http-port 18080 --ssdp-port 11900 --name Cam1 --model 17 \
#              --mode 3 --camid 123456789012 --max-age 1800 --mobile-rec 1
import argparse
import json
import socket
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape

parser = argparse.ArgumentParser(description="Wi-Fi camera stand-in (loopback only)")
parser.add_argument("--http-port", type=int, default=18080)
parser.add_argument("--ssdp-port", type=int, default=1900)
parser.add_argument("--name", default="Camera", help="friendly name")
parser.add_argument("--model", type=int, choices=(17, 27), default=17, help="camera model the app sees")
parser.add_argument("--mode", type=int, default=3, help="mode reported by getdevinfo (2, 3 or 4)")
parser.add_argument("--camid", default="000000000000", help="camera ID reported by getcamid")
parser.add_argument("--camid-res", default="ok", help="res of the getcamid answer (anything but ok is a bad answer)")
parser.add_argument("--max-age", type=int, default=1800, help="SSDP CACHE-CONTROL max-age in seconds")
parser.add_argument("--ae-range", default="-12,12", help="touch-AE brightness bounds min,max (tae)")
parser.add_argument("--mobile-rec", type=int, choices=(0, 1), default=1, help="phone recording allowed")
args = parser.parse_args()

HOST = "127.0.0.1"
BASE = "http://%s:%d" % (HOST, args.http_port)
UDN = "uuid:00000000-0000-0000-%s-%s" % ("0002" if args.model == 27 else "0001", args.camid[-12:].rjust(12, "0"))
# version "01", the phone-recording flag, then the stream codec: "01" for model 17, "02" for 27
STREAM_TYPE = "01%d%s" % (args.mobile_rec, "02" if args.model == 27 else "01")
MODEL_NAME = "Model %d" % args.model
MANUFACTURER = "Camera stand-in"
START = time.time()

DESCRIPTION = """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
<specVersion><major>1</major><minor>0</minor></specVersion>
<device>
<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>
<friendlyName>%s</friendlyName>
<manufacturer>%s</manufacturer>
<modelName>%s</modelName>
<UDN>%s</UDN>
<iconList><icon><mimetype>image/png</mimetype><width>32</width><height>32</height><depth>24</depth><url>%s/icon.png</url></icon></iconList>
<X_liveStreaming>
<X_streamType>%s</X_streamType>
<X_playlistURL>%s/live/playlist.m3u8</X_playlistURL>
<X_webApiURL>%s</X_webApiURL>
<X_camidURL>%s/api/sys/getcamid</X_camidURL>
</X_liveStreaming>
</device>
</root>
""" % (escape(args.name), escape(MANUFACTURER), escape(MODEL_NAME), UDN, BASE, STREAM_TYPE, BASE, BASE, BASE)


def make_icon():
    # 32x32 RGB PNG, its colour taken from the friendly name so two cameras differ
    rgb = bytes((zlib.crc32(args.name.encode()) >> s) & 0xFF for s in (0, 8, 16))
    raw = b"".join(b"\x00" + rgb * 32 for _ in range(32))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


ICON = make_icon()

# Camera state. Each field remembers the seq at which it last changed; getcurprop?seq=N answers
# the fields changed after N (all of them for seq=0) together with the current seq.
lock = threading.Lock()
state = {
    "rec": "off",
    "batt": 100,
    "battS": "normal",
    "Ocf": {"cfa_rtime": 0, "cfb_rtime": 0, "sda_rtime": 7200, "sdb_rtime": 0, "builtin_rtime": 0,
            "artime": 7200, "brtime": 0},
    "zoompos": 0,
    "cropmode": "wide",
    "tae": [-1, -1, 0] + [int(v) for v in args.ae_range.split(",")],
    "attach": "on",
    "ppos": 0,
}
changed = {key: 1 for key in state}
seq = 1
pan_velocity = 0

ZOOM_STEPS = {"wide3": -15, "wide2": -10, "wide1": -5, "tele1": 5, "tele2": 10, "tele3": 15}
PAN_STEPS = {"left2": -10, "left1": -5, "right1": 5, "right2": 10}
PAN_RUNS = {"l2run": -10, "l1run": -5, "r1run": 5, "r2run": 10, "stop": 0}


def set_field(key, value):
    # caller holds lock
    global seq
    if state[key] != value:
        state[key] = value
        seq += 1
        changed[key] = seq


def ticker():
    # every 0.5 s: a running pan moves on, and recording uses up the card's remaining time
    count = 0
    while True:
        time.sleep(0.5)
        count += 1
        with lock:
            if pan_velocity:
                set_field("ppos", max(-100, min(100, state["ppos"] + pan_velocity)))
            if state["rec"] == "rec" and count % 2 == 0 and state["Ocf"]["sda_rtime"] > 0:
                ocf = dict(state["Ocf"])
                ocf["sda_rtime"] -= 1
                ocf["artime"] -= 1
                set_field("Ocf", ocf)


def web_api(path, query):
    # returns the JSON answer of one Web API call, or None for an unknown path
    global pan_velocity
    q = {k: v[0] for k, v in query.items()}
    with lock:
        if path == "/api/sys/getdevinfo":
            return {"res": "ok", "mode": args.mode, "friendlyName": args.name,
                    "modelName": MODEL_NAME, "manufacturer": MANUFACTURER}
        if path == "/api/sys/getcamid":
            return {"res": args.camid_res, "camid": args.camid}
        if path == "/getcurprop":
            since = int(q.get("seq", "0"))
            answer = {"res": "ok"}
            for key, value in state.items():
                if changed[key] > since or since > seq:
                    answer[key] = value
            answer["seq"] = seq
            return answer
        if path == "/rec":
            cmd, rec = q.get("cmd"), state["rec"]
            if cmd == "trig":   # shutter: a photo, or the end of a recording
                set_field("rec", "off" if rec == "rec" else rec)
                return {"res": "ok"}
            if cmd == "ps0":    # release: leaves standby
                set_field("rec", "off" if rec == "stby" else rec)
            elif cmd == "ps1":  # half press: standby
                set_field("rec", "stby" if rec == "off" else rec)
            elif cmd == "ps2":  # full press: starts or stops recording
                set_field("rec", "off" if rec == "rec" else "rec")
            else:
                return {"res": "invalidparam"}
            return {"res": "ok"}
        if path == "/drivelens":
            if q.get("zoom") not in ZOOM_STEPS:
                return {"res": "invalidparam"}
            set_field("zoompos", max(0, min(100, state["zoompos"] + ZOOM_STEPS[q["zoom"]])))
            return {"res": "ok"}
        if path == "/crop":
            if q.get("set") not in ("wide", "middle"):
                return {"res": "invalidparam"}
            set_field("cropmode", q["set"])
            return {"res": "ok"}
        if path == "/ae":
            try:
                x, y, s = int(q["xtgt"]), int(q["ytgt"]), int(q["s025"])
            except (KeyError, ValueError):
                return {"res": "invalidparam"}
            tae = state["tae"]
            set_field("tae", [x, y, max(tae[3], min(tae[4], s)), tae[3], tae[4]])
            return {"res": "ok"}
        if path == "/api/cam/ctrlop":
            pan = q.get("pan")
            if pan in PAN_STEPS:
                pan_velocity = 0
                set_field("ppos", max(-100, min(100, state["ppos"] + PAN_STEPS[pan])))
            elif pan in PAN_RUNS:
                pan_velocity = PAN_RUNS[pan]
            else:
                return {"res": "invalidparam"}
            return {"res": "ok"}
    return None


def segment(k):
    # 16 MPEG-TS style packets: sync byte, PID 0x100, continuity counter, filler payload
    return b"".join(bytes((0x47, 0x41 if i == 0 else 0x01, 0x00, 0x10 | (i & 0x0F)))
                    + bytes(((k + i) & 0xFF,)) * 184 for i in range(16))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        now = int(time.time() - START)
        if url.path == "/dev/device.xml":
            return self.send(200, DESCRIPTION.encode(), "text/xml; charset=utf-8")
        if url.path == "/icon.png":
            return self.send(200, ICON, "image/png")
        if url.path == "/live/playlist.m3u8":
            lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:1", "#EXT-X-MEDIA-SEQUENCE:%d" % now]
            for k in range(now, now + 3):
                lines += ["#EXTINF:1.0,", "seg%d.ts" % k]
            return self.send(200, ("\n".join(lines) + "\n").encode(), "application/vnd.apple.mpegurl")
        if url.path.startswith("/live/seg") and url.path.endswith(".ts"):
            k = url.path[len("/live/seg"):-len(".ts")]
            if k.isdigit() and int(k) <= now + 2:
                return self.send(200, segment(int(k)), "video/mp2t")
            return self.send(404, b"", "text/plain")
        answer = web_api(url.path, parse_qs(url.query))
        if url.path not in ("/getcurprop", "/api/sys/getdevinfo", "/api/sys/getcamid"):
            print("command %s" % self.path, flush=True)   # each command, for whoever watches
        if answer is None:
            return self.send(404, b"", "text/plain")
        return self.send(200, json.dumps(answer).encode(), "application/json")

    def log_message(self, *unused):
        pass


def ssdp(sock):
    # answers M-SEARCH for ssdp:all, upnp:rootdevice or this camera's UDN, unicast to the sender
    while True:
        data, sender = sock.recvfrom(2048)
        text = data.decode("utf-8", "replace")
        if not text.startswith("M-SEARCH"):
            continue
        headers = dict((k.strip().upper(), v.strip()) for k, _, v in
                       (line.partition(":") for line in text.split("\r\n")[1:] if ":" in line))
        if headers.get("ST") not in ("ssdp:all", "upnp:rootdevice", UDN):
            continue
        reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=%d\r\nEXT:\r\nLOCATION: %s/dev/device.xml\r\n"
                 "SERVER: Linux/3.0 UPnP/1.0 CameraStandIn/1.0\r\nST: upnp:rootdevice\r\n"
                 "USN: %s::upnp:rootdevice\r\n\r\n") % (args.max_age, BASE, UDN)
        sock.sendto(reply.encode(), sender)


udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
udp.bind((HOST, args.ssdp_port))
http = ThreadingHTTPServer((HOST, args.http_port), Handler)
http.daemon_threads = True
threading.Thread(target=ssdp, args=(udp,), daemon=True).start()
threading.Thread(target=ticker, daemon=True).start()
print("camera ready", flush=True)
http.serve_forever()
