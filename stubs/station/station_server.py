#!/usr/bin/env python3
"""Stand-in for the radio station's server, which cannot be had here.

Serves, on this machine:
  /stream                    the live stream: the placeholder audio file, looped, until the client leaves
  /7.html                    the station status line: current listeners, stream status, peak, maximum,
                             unique listeners, bitrate, song title
  /<name of the audio file>  the audio file itself, as a plain remote file
Listeners are counted from the open stream connections; the maximum, bitrate and title are settings.
"""
import argparse
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULT_FILE = os.path.join(HERE, '..', '..', 'src', 'main', 'assets', 'Radio193846',
                            'radio_playlist_683101_526938_193846', 'placeholder_tone.wav')


class Station:
    def __init__(self, audio, max_listeners, bitrate, title):
        self.audio, self.max_listeners, self.bitrate, self.title = audio, max_listeners, bitrate, title
        self.lock = threading.Lock()
        self.current = self.peak = 0
        self.clients = set()

    def join(self, client):
        with self.lock:
            if self.current >= self.max_listeners:
                return False
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.clients.add(client)
            return True

    def leave(self):
        with self.lock:
            self.current -= 1

    def status_line(self):
        with self.lock:
            return '%d,1,%d,%d,%d,%d,%s' % (self.current, self.peak, self.max_listeners,
                                             len(self.clients), self.bitrate, self.title)


def handler(station):
    with open(station.audio, 'rb') as f:
        data = f.read()
    file_path = '/' + os.path.basename(station.audio)

    class Handler(BaseHTTPRequestHandler):
        def send(self, code, content_type, body):
            self.send_response(code)
            self.send_header('Content-Type', content_type)
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            if self.path == '/7.html':
                self.send(200, 'text/html', ('<html><body>%s</body></html>' % station.status_line()).encode())
            elif self.path == file_path:
                self.send(200, 'audio/wav', data)
            elif self.path == '/stream':
                if not station.join(self.client_address[0]):
                    self.send(503, 'text/html', b'<html><body>Station full</body></html>')
                    return
                try:
                    self.send_response(200)
                    self.send_header('Content-Type', 'audio/wav')
                    self.send_header('icy-name', station.title)
                    self.end_headers()
                    chunk = max(1, station.bitrate * 1000 // 8 // 4)
                    while True:
                        for start in range(0, len(data), chunk):
                            self.wfile.write(data[start:start + chunk])
                            self.wfile.flush()
                            time.sleep(0.25)
                except (BrokenPipeError, ConnectionResetError):
                    pass
                finally:
                    station.leave()
            else:
                self.send(404, 'text/html', b'<html><body>Not found</body></html>')

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--file', default=DEFAULT_FILE)
    parser.add_argument('--max-listeners', type=int, default=32)
    parser.add_argument('--bitrate', type=int, default=64)
    parser.add_argument('--title', default='Placeholder tone')
    args = parser.parse_args()
    station = Station(args.file, args.max_listeners, args.bitrate, args.title)
    server = ThreadingHTTPServer(('localhost', args.port), handler(station))
    server.daemon_threads = True
    print('Station stand-in on http://localhost:%d/ (stream, 7.html, %s)' % (args.port, os.path.basename(args.file)))
    server.serve_forever()


if __name__ == '__main__':
    main()
