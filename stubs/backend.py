#!/usr/bin/env python3
"""Stand-in for the app's backend (it can't be had here), on python3's standard library alone.

Serves what com.jalrabex.app.data.AutoStopApi calls: posts and places from data.json beside this file,
device sign-in by a code, reports, and the latest APK. The messenger group in which a user posts the
code is a sign-in service: its stand-in is POST /stub/group/<channel> with {"text": "<code>"}, as the
group's bot would see the message. Run: python3 stubs/backend.py --port 8765 [--version 0.5.2]
"""
import argparse
import json
import math
import os
import random
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CODE_TTL_SEC = 300
REPORT_RADIUS_M = 50
REPORT_INTERVAL_SEC = 30


def now_ms():
    return int(time.time() * 1000)


def haversine_m(lat1, lon1, lat2, lon2):
    r = 6371000.0
    d_lat, d_lon = math.radians(lat2 - lat1), math.radians(lon2 - lon1)
    a = math.sin(d_lat / 2) ** 2 + math.cos(math.radians(lat1)) * math.cos(math.radians(lat2)) * math.sin(d_lon / 2) ** 2
    return 2 * r * math.asin(math.sqrt(a))


class Backend:
    def __init__(self, data, version, size):
        self.lock = threading.Lock()
        self.places = {p['key']: p for p in data['places']}
        self.posts = {p['key']: dict(p) for p in data['posts']}
        self.groups = data['groups']
        self.version, self.size = version, size
        self.devices = {}  # deviceId -> {secret, channel, authorized, lastReport}
        self.codes = {}  # code -> {deviceId, secret, channel, expires}

    def objects(self):
        out = []
        for key, post in self.posts.items():
            place = self.places[key]
            # A post from the data file counts its age from the moment it is served.
            last = post.get('lastReport') or now_ms() - post.get('ageMin', 0) * 60_000
            out.append({'key': key, 'name': place['name'], 'lat': place['lat'], 'lon': place['lon'],
                        'status': post['status'], 'lastReport': last, 'confirms': post.get('confirms', 0)})
        return 200, out

    def auth_request(self, body):
        device = self.devices.get(body['deviceId'])
        if device and device['authorized']:
            return 200, {'authorized': True}
        code = '%06d' % random.randrange(1_000_000)
        self.codes[code] = {'deviceId': body['deviceId'], 'secret': body['clientKey'], 'channel': body['channel'],
                            'expires': time.time() + CODE_TTL_SEC}
        sys.stderr.write('backend: code %s for %s via %s\n' % (code, body['deviceId'], body['channel']))
        return 200, {'authorized': False, 'code': code, 'groupLink': self.groups.get(body['channel'], ''),
                     'ttlSec': CODE_TTL_SEC}

    def auth_status(self, body):
        device = self.devices.get(body['deviceId'])
        if device and device['authorized']:
            return 200, {'authorized': True, 'channel': device['channel']}
        return 200, {'authorized': False}

    def group_message(self, channel, body):
        pending = self.codes.get(body.get('text', '').strip())
        if not pending or pending['channel'] != channel or pending['expires'] < time.time():
            return 404, {'ok': False, 'error': 'no such code'}
        del self.codes[body['text'].strip()]
        self.devices[pending['deviceId']] = {'secret': pending['secret'], 'channel': channel,
                                             'authorized': True, 'lastReport': 0}
        return 200, {'ok': True, 'deviceId': pending['deviceId']}

    def report(self, body):
        device = self.devices.get(body.get('deviceId'))
        if not device or not device['authorized'] or device['secret'] != body.get('deviceSecret'):
            return 401, {'ok': False, 'error': 'unauthorized', 'hint': 'Авторизуйте устройство заново'}
        kind = body.get('type')
        if kind not in ('active', 'clean'):
            return 400, {'ok': False, 'error': 'Неизвестный тип отметки: %s' % kind}
        waited = time.time() - device['lastReport']
        if waited < REPORT_INTERVAL_SEC:
            return 429, {'ok': False, 'error': 'too often', 'retryAfterSec': math.ceil(REPORT_INTERVAL_SEC - waited)}
        distance, place = min(((haversine_m(body['lat'], body['lon'], p['lat'], p['lon']), p)
                               for p in self.places.values()), key=lambda x: x[0])
        if distance > REPORT_RADIUS_M:
            return 409, {'ok': False, 'error': 'no place', 'distanceM': int(distance), 'nearestName': place['name']}
        post = self.posts.setdefault(place['key'], {'key': place['key'], 'confirms': 0})
        post['confirms'] = post.get('confirms', 0) + 1 if post.get('status') == kind else 1
        post['status'], post['lastReport'] = kind, now_ms()
        device['lastReport'] = time.time()
        return 200, {'ok': True, 'place': {'key': place['key'], 'name': place['name']},
                     'distanceM': int(distance), 'status': kind}


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def send(self, code, payload, content_type='application/json'):
            data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
            self.send_response(code)
            self.send_header('Content-Type', content_type)
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            with backend.lock:
                if self.path == '/api/objects':
                    return self.send(*backend.objects())
                if self.path == '/api/places':
                    return self.send(200, list(backend.places.values()))
                if self.path == '/api/apk/latest':
                    return self.send(200, {'versionName': backend.version, 'sizeBytes': backend.size})
            if self.path == '/api/apk/download':
                return self.send(200, os.urandom(backend.size), 'application/vnd.android.package-archive')
            self.send(404, {'error': 'not found'})

        def do_POST(self):
            try:
                body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
            except ValueError:
                return self.send(400, {'ok': False, 'error': 'bad json'})
            routes = {'/api/apk/auth/request': backend.auth_request, '/api/apk/auth/status': backend.auth_status,
                      '/api/apk/report': backend.report}
            with backend.lock:
                if self.path in routes:
                    return self.send(*routes[self.path](body))
                if self.path.startswith('/stub/group/'):
                    return self.send(*backend.group_message(self.path.rsplit('/', 1)[1], body))
            self.send(404, {'error': 'not found'})

        def log_message(self, fmt, *args):
            sys.stderr.write('backend: %s\n' % (fmt % args))

    return Handler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--host', default='localhost')
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--data', default=os.path.join(here, 'data.json'))
    parser.add_argument('--version', default='0.5.1', help='versionName of the latest APK')
    parser.add_argument('--size', type=int, default=3 * 1024 * 1024, help='size of the latest APK in bytes')
    args = parser.parse_args()
    with open(args.data, encoding='utf-8') as f:
        backend = Backend(json.load(f), args.version, args.size)
    server = ThreadingHTTPServer((args.host, args.port), make_handler(backend))
    print('backend stand-in on http://%s:%d/' % (args.host, args.port), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
