#!/usr/bin/env python3
"""Stand-in for the SynoRo API server (standard library only), for local runs and tries.

Serves, from a JSON data file, on 127.0.0.1 only:
  GET /regions                       -> data["regions"]
  GET /custom-servers                -> data["custom_servers"]
  GET /regions/<id>/config           -> data["region_configs"][<id>]
  GET /custom-servers/<id>/config    -> data["custom_server_configs"][<id>]
Anything else is 404. The file is read on every request, so edits show at once.
Usage: python3 stubs/api_server.py [port, default 8787] [data file, default api_data.json beside this file]
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "api_data.json")


def lookup(parts, data):
    if parts == ["regions"]:
        return data["regions"]
    if parts == ["custom-servers"]:
        return data["custom_servers"]
    if len(parts) == 3 and parts[2] == "config":
        table = {"regions": "region_configs", "custom-servers": "custom_server_configs"}.get(parts[0])
        if table:
            return data[table].get(parts[1])
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        with open(DATA, encoding="utf-8") as f:
            data = json.load(f)
        found = lookup([p for p in self.path.split("?")[0].split("/") if p], data)
        body = json.dumps(found if found is not None else {"error": "not found"}).encode()
        self.send_response(200 if found is not None else 404)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    print(f"SynoRo API stand-in on http://127.0.0.1:{PORT}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
