#!/usr/bin/env python3
"""Stand-in for the shop's back-office server, which can't be had here (python3 standard library only).

    python3 stubs/backoffice.py [PORT [FOLDER]]    (port 8088 by default)

GET goods?shop=N            the goods of shop N in shops.json beside this file
POST bill                   checks a bill of gridadapter.get_bill_to_json plus "shop" and "lsh"; records it
GET version, coffehr.apk    the files of those names in FOLDER, when they are there, else 404
Replies are JSON: "error" 0 on success, else 1 with a "message" that the app shows.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'shops.json'), encoding='utf-8') as f:
    SHOPS = json.load(f)
FOLDER = sys.argv[2] if len(sys.argv) > 2 else None
used = set()  # (shop, lsh) of the accepted bills


def check_bill(bill):
    """Returns why the bill is refused, or None."""
    shop = SHOPS.get(str(bill.get('shop')))
    if shop is None:
        return '门店不存在'
    if (str(bill['shop']), bill.get('lsh')) in used:
        return '流水号已用过: %s' % bill.get('lsh')
    goods = {fields[0]: fields for fields in (g.split(',') for g in shop['goods'])}
    total = 0
    for line in bill['MX']:
        gid, price, qty, _, money = line.split(',')
        if gid not in goods:
            return '商品不存在: %s' % gid
        if abs(float(price) - float(goods[gid][3])) > 0.0005:
            return '价格不符: %s' % line
        if abs(round(float(price) * int(qty), 3) - float(money)) > 0.0005:
            return '金额不符: %s' % line
        total += float(money)
    if abs(total - float(bill['total'])) > 0.0005:
        return '合计不符: %s' % bill['total']
    return None


class Handler(BaseHTTPRequestHandler):
    def send(self, body, content_type):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def reply(self, obj):
        self.send(json.dumps(obj, ensure_ascii=False).encode('utf-8'), 'application/json;charset=utf-8')

    def do_GET(self):
        url = urlparse(self.path)
        name = url.path.strip('/')
        if name == 'goods':
            shop = SHOPS.get(parse_qs(url.query).get('shop', [''])[0])
            if shop is None:
                return self.reply({'error': 1, 'message': '门店不存在'})
            return self.reply({'error': 0, 'shopname': shop['name'], 'goods': shop['goods']})
        if name in ('version', 'coffehr.apk') and FOLDER and os.path.isfile(os.path.join(FOLDER, name)):
            with open(os.path.join(FOLDER, name), 'rb') as f:
                return self.send(f.read(), 'application/octet-stream')
        self.send_error(404)

    def do_POST(self):
        if urlparse(self.path).path.strip('/') != 'bill':
            return self.send_error(404)
        try:
            bill = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
            why = check_bill(bill)
        except (ValueError, KeyError, TypeError, AttributeError):
            why = '账单格式错误'
        if why:
            return self.reply({'error': 1, 'message': why})
        used.add((str(bill['shop']), bill['lsh']))
        print('bill shop %s lsh %s total %.3f: %s' % (bill['shop'], bill['lsh'], float(bill['total']),
                                                      ' '.join(bill['MX'])), flush=True)
        self.reply({'error': 0, 'lsh': bill['lsh']})


if __name__ == '__main__':
    HTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 8088), Handler).serve_forever()
