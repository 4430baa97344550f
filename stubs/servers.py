#!/usr/bin/env python3
"""Local stand-ins for the three servers the app talks to but does not own.

- model server: an OpenAI-compatible POST /chat/completions (settings.baseUrl, checks the
  "Authorization: Bearer <key>" header, 401 otherwise);
- desktop bridge: the same endpoint on its own port (settings.desktopBridgeUrl, checks the
  "X-Bridge-Pin" header, 403 otherwise);
- update server: serves the files in stubs/updates/ (GET /api/latest.json, /downloads/...).

Both model stand-ins compute the next action from the request itself: open the app the task
names ("打开X"), tap each screen element whose label the task names, keep scrolling when the
task asks to scroll ("滚动"), and otherwise finish with a "done" that quotes the task and the
steps taken.

Usage: servers.py MODEL_PORT BRIDGE_PORT UPDATE_PORT [API_KEY] [PIN]
A port of 0 picks a free one; the chosen ports are printed as "model=P bridge=P update=P".
"""
import json
import os
import re
import sys
import threading
from functools import partial
from http.server import BaseHTTPRequestHandler, SimpleHTTPRequestHandler, ThreadingHTTPServer


def next_action(user_text):
    task, done = re.search(r"任务：(.*)\n已执行：(.*)\n当前应用：", user_text, re.S).groups()
    opened = re.search(r"打开(\S+?)(?:[，,。；;\s]|$)", task)
    if opened and "打开「%s」" % opened.group(1) not in done:
        return {"action": "open_app", "target": opened.group(1)}
    for label, x, y in re.findall(r'^#\d+ \[[^\]]*\] "(.*)" @\((\d+), (\d+)\)$', user_text, re.M):
        if label and label in task and "点击 (%s, %s)" % (x, y) not in done:
            return {"action": "tap", "x": int(x), "y": int(y)}
    if "滚动" in task:
        return {"action": "scroll", "direction": "down"}
    return {"action": "done", "summary": "已完成「%s」，执行了：%s" % (task, done)}


class ModelHandler(BaseHTTPRequestHandler):
    def __init__(self, header, expected, *args, **kwargs):
        self.header, self.expected = header, expected
        super().__init__(*args, **kwargs)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not self.path.endswith("/chat/completions"):
            return self.reply(404, {"error": {"message": "not found"}})
        if self.headers.get(self.header) != self.expected:
            return self.reply(401 if self.header == "Authorization" else 403, {"error": {"message": "denied"}})
        request = json.loads(body)
        user = [m["content"] for m in request["messages"] if m["role"] == "user"][-1]
        content = json.dumps(next_action(user), ensure_ascii=False)
        self.reply(200, {"object": "chat.completion", "model": request.get("model", ""),
                         "choices": [{"index": 0, "finish_reason": "stop",
                                      "message": {"role": "assistant", "content": content}}]})

    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    ports = [int(p) for p in sys.argv[1:4]] if len(sys.argv) > 3 else [0, 0, 0]
    key = sys.argv[4] if len(sys.argv) > 4 else "test-key"
    pin = sys.argv[5] if len(sys.argv) > 5 else "123456"
    updates = os.path.join(os.path.dirname(os.path.abspath(__file__)), "updates")
    servers = [
        ThreadingHTTPServer(("127.0.0.1", ports[0]), partial(ModelHandler, "Authorization", "Bearer " + key)),
        ThreadingHTTPServer(("127.0.0.1", ports[1]), partial(ModelHandler, "X-Bridge-Pin", pin)),
        ThreadingHTTPServer(("127.0.0.1", ports[2]), partial(SimpleHTTPRequestHandler, directory=updates)),
    ]
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("model=%d bridge=%d update=%d" % tuple(s.server_address[1] for s in servers), flush=True)
    sys.stdin.read()  # runs until the caller closes stdin or ends the process


if __name__ == "__main__":
    main()
