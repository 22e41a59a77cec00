# -*- coding: utf-8 -*-
# PythonTask's module: calls one method of a Python spider, given as source code (is_py) or as api url.
# Each test_* answers [data, error]; data is JSON text. Runs on Python 2.7 and 3.
from __future__ import print_function, unicode_literals

import json
import traceback

import proxy_handler
from proxy_handler import errors

spiders = {}


def _spider(target, is_py, ext):
    key = (target, is_py, ext)
    if key not in spiders:
        source = target if is_py else proxy_handler.read_source(target)
        spiders[key] = proxy_handler.make_spider(source, 'spider' if is_py else target, ext or proxy_handler.site_ext(target))
    return spiders[key]


def _run(target, is_py, ext, call):
    try:
        data = call(_spider(target, is_py, ext))
        if not isinstance(data, (type(''), type(b''))):
            data = json.dumps(data, ensure_ascii=False)
        return [data, None]
    except errors:
        return [None, traceback.format_exc()]


def test_get_name(target, is_py, ext=''):
    return _run(target, is_py, ext, lambda s: s.getName())


def test_home_content(target, is_py, ext=''):
    return _run(target, is_py, ext, lambda s: s.homeContent(True))


def test_category_content(target, tid, pg='1', filter=False, extend_json='{}', is_py=False, ext=''):
    return _run(target, is_py, ext, lambda s: s.categoryContent(tid, pg, filter, json.loads(extend_json or '{}')))


def test_detail_content(target, ids, is_py=False, ext=''):
    return _run(target, is_py, ext, lambda s: s.detailContent([ids]))


def test_player_content(target, flag, videoId, vipFlags='[]', is_py=False, ext=''):
    return _run(target, is_py, ext, lambda s: s.playerContent(flag, videoId, json.loads(vipFlags or '[]')))


def test_search_content(target, key, pg='1', is_py=False, ext=''):
    return _run(target, is_py, ext, lambda s: s.searchContent(key, False, pg))


def test_home_video_content(target, is_py, ext=''):
    return _run(target, is_py, ext, lambda s: s.homeVideoContent())


def test_action(target, action, value, is_py=False, ext=''):
    return _run(target, is_py, ext, lambda s: s.action(action, value) if value else s.action(action))
