#!/usr/bin/env python3
# Stand-in for the outside-home sign-in service that PairingThread asks for a camera's address
# (https://capws.vendor.example/v1/url?id=..&pw=..), and for the maker's update server whose
# diagnosis file PairingThread fetches to tell "server down" from "no network"
# (http://update.vendor.example/oem/client/j/feed/version/diagnosis.txt).
# Both bind 127.0.0.1; the JVM reaches them by name through stubs/hosts (jdk.net.hosts.file) and
# trusts the HTTPS side through stubs/signin-truststore.jks (password signin-test), which holds
# stubs/signin-cert.pem. One account is known: its id and password answer the camera's base URL.
# A port of 0 leaves that side closed. Prints "signin ready" once listening and runs until killed.
#
# Example: python3 stubs/signin.py --id 123456789012 --pw secret --url http://127.0.0.1:18080/
import argparse
import json
import os
import ssl
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
parser = argparse.ArgumentParser(description="sign-in server stand-in (loopback only)")
parser.add_argument("--id", required=True, help="the account's ID")
parser.add_argument("--pw", required=True, help="the account's password")
parser.add_argument("--url", required=True, help="base URL of the account's camera")
parser.add_argument("--https-port", type=int, default=443, help="sign-in service port (0: closed)")
parser.add_argument("--http-port", type=int, default=80, help="diagnosis file port (0: closed)")
args = parser.parse_args()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        if self.server.server_port == args.https_port and url.path == "/v1/url":
            query = parse_qs(url.query)
            user, password = query.get("id", [""])[0], query.get("pw", [""])[0]
            if user != args.id:
                answer = {"res": "notfound"}
            elif password != args.pw:
                answer = {"res": "invalidpass"}
            else:
                answer = {"res": "ok", "url": args.url}
            return self.send(200, (json.dumps(answer) + "\n").encode(), "application/json")
        if self.server.server_port == args.http_port and url.path == "/oem/client/j/feed/version/diagnosis.txt":
            return self.send(200, b"ok\n", "text/plain")
        self.send(404, b"", "text/plain")

    def log_message(self, *unused):
        pass


servers = []
if args.https_port:
    https = ThreadingHTTPServer(("127.0.0.1", args.https_port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "signin-cert.pem"), os.path.join(HERE, "signin-key.pem"))
    https.socket = context.wrap_socket(https.socket, server_side=True)
    servers.append(https)
if args.http_port:
    servers.append(ThreadingHTTPServer(("127.0.0.1", args.http_port), Handler))
for server in servers:
    server.daemon_threads = True
    threading.Thread(target=server.serve_forever, daemon=True).start()
print("signin ready", flush=True)
threading.Event().wait()
