# -*- coding: utf-8 -*-
# Python spiders for the proxy (ProxyHandler /proxy?do=py) and PythonTask: the config, the loaded spider and
# its localProxy hook. A spider is a source file defining class Spider. Runs on Python 2.7 and 3.
from __future__ import print_function, unicode_literals

import json
import os
import sys
import traceback

try:  # Java exceptions raised through a Java call (Jython, Chaquopy)
    from java.lang import Throwable
    errors = (Exception, Throwable)
except ImportError:
    errors = (Exception,)

PY3 = sys.version_info[0] >= 3
config = {}
config_dir = ''
spider = None


def set_config(config_json, dir_path):
    global config, config_dir
    config = json.loads(config_json) if config_json else {}
    config_dir = dir_path or ''


def read_source(api_url):
    if api_url.startswith('http://') or api_url.startswith('https://'):
        try:
            from urllib.request import urlopen
        except ImportError:
            from urllib2 import urlopen
        return urlopen(api_url).read().decode('utf-8')
    if api_url.startswith('file://'):
        api_url = api_url[len('file://'):]
    path = os.path.join(config_dir, api_url) if config_dir else api_url
    with open(path, 'rb') as f:
        return f.read().decode('utf-8')


def make_spider(source, name, ext):
    """Runs the spider source as a module and returns its Spider, initialised with ext."""
    if not PY3:
        source = source.encode('utf-8')
    namespace = {'__name__': name}
    exec(compile(source, name, 'exec', 0, True), namespace)
    instance = namespace['Spider']()
    if hasattr(instance, 'init'):
        instance.init(ext)
    return instance


def site_ext(api_url):
    for site in config.get('sites', []) if isinstance(config, dict) else []:
        if site.get('api') == api_url:
            ext = site.get('ext', '')
            return ext if not isinstance(ext, (dict, list)) else json.dumps(ext)
    return ''


def load_spider(api_url, ext):
    """Loads the spider of api_url (a path, relative to the config's folder, or a URL): [api_url, error]."""
    global spider
    try:
        spider = make_spider(read_source(api_url), api_url, ext or site_ext(api_url))
        return [api_url, None]
    except errors:
        return [None, traceback.format_exc()]


def handle_proxy(params_json):
    """The loaded spider's localProxy(params): [status, content_type, body, headers, is_base64]."""
    params = json.loads(params_json)
    if spider is None or not hasattr(spider, 'localProxy'):
        return [404, 'text/plain', 'no python spider proxy']
    return list(spider.localProxy(params))
