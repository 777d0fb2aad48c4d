#!/usr/bin/env python3
# Stand-in for the host of the mod template archive: zips stubs/template into master.zip and serves
# it over HTTP on 127.0.0.1 (GET, and HEAD with Content-Length). Usage: python3 stubs/serve.py [port]
import functools, http.server, os, shutil, sys, tempfile

here = os.path.dirname(os.path.abspath(__file__))
out = tempfile.mkdtemp()
shutil.make_archive(os.path.join(out, "master"), "zip", os.path.join(here, "template"))
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=out)
port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
