# Stand-ins on loopback: a model provider (POST /chat/completions), a search server (GET /search?q=).
import json
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import unquote_plus

class Stubs(BaseHTTPRequestHandler):
    def answer(self, body):
        self.send_response(200)
        self.end_headers()
        self.wfile.write(body.encode())

    def do_GET(self):
        query = unquote_plus(self.path.split("q=")[1])
        self.answer("\n".join(line for line in ["Compose draws screens.", "Kotlin runs on the JVM."] if query in line))

    def do_POST(self):
        said = [m["content"] for m in json.loads(self.rfile.read(int(self.headers["Content-Length"])))["messages"]]
        self.answer(json.dumps({"choices": [{"message": {"content": f"{self.headers['Authorization']} read {said}"}}]}))

server = HTTPServer(("127.0.0.1", 0), Stubs)
print(server.server_port, flush=True)
server.serve_forever()
