#!/usr/bin/env python3
# Stand-in for the company's Nexus snapshot repository (nexus.repo.example), which can't be had here.
# Packs hap-oauth-server/ beside it into the artifact's jar with the JDK's jar tool, then answers
# proxy-form GETs with the file at the URL's path under repo/, else 404. Argument: the port.
import os, subprocess, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

here = os.path.dirname(os.path.abspath(__file__))
repo = os.path.join(here, 'repo')
jar = os.path.join(repo, 'content/repositories/rdcsnapshot/com/zennomex/hap/cloud/hap-oauth-server/1.0-SNAPSHOT/hap-oauth-server-1.0-SNAPSHOT.jar')
os.makedirs(os.path.dirname(jar), exist_ok=True)
subprocess.run(['jar', 'cf', jar, '-C', os.path.join(here, 'hap-oauth-server'), '.'], check=True)


class Nexus(BaseHTTPRequestHandler):
    def do_GET(self):
        path = os.path.join(repo, *[p for p in urlsplit(self.path).path.split('/') if p not in ('', '.', '..')])
        if not os.path.isfile(path):
            return self.send_error(404)
        with open(path, 'rb') as f:
            body = f.read()
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(('localhost', int(sys.argv[1])), Nexus).serve_forever()
