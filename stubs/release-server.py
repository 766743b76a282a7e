#!/usr/bin/env python3
"""Stand-in for yt-dlp's release server: on 127.0.0.1:443, with the build's certificate, it serves the
given yt-dlp program as the latest release. From the project's root, after a build:
stubs/release-server.py target/aar/library/res/raw/ytdlp"""
import http.server, json, ssl, subprocess, sys

program = sys.argv[1]
tag = subprocess.check_output([sys.executable, program, "--version"], text=True).strip()
release = {"tag_name": tag, "name": "yt-dlp " + tag,
           "assets": [{"name": "yt-dlp", "browser_download_url": "https://api.github.com/download/yt-dlp"}]}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/repos/yt-dlp/yt-dlp/releases/latest":
            body = json.dumps(release).encode()
        elif self.path == "/download/yt-dlp":
            body = open(program, "rb").read()
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain("target/cert.pem", "target/key.pem")
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
