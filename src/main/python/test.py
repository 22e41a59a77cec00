# -*- coding: utf-8 -*-
# MainActivity's module: the Python version, running code (executeCode), and spider JARs (testSpider,
# prepareProxySpider) checked and called through com.selrenix.jar.JarLoader. Runs on Python 2.7 and 3.
from __future__ import print_function, unicode_literals

import sys
import traceback

try:  # Java exceptions raised through a Java call (Jython, Chaquopy)
    from java.lang import Throwable
    errors = (Exception, Throwable)
except ImportError:
    errors = (Exception,)

try:
    from StringIO import StringIO  # Python 2
except ImportError:
    from io import StringIO

string_types = (str,) if sys.version_info[0] >= 3 else (basestring,)  # noqa: F821


def jclass(name):
    try:
        from java import jclass as chaquopy_jclass  # Chaquopy
        return chaquopy_jclass(name)
    except ImportError:  # Jython: a Java class object is its Python type
        from java.lang import Class
        return Class.forName(name)


class JarInfo(object):
    def __init__(self, success, jarKey='', apiClass=''):
        self.success = success
        self.jarKey = jarKey
        self.apiClass = apiClass


def get_python_version():
    return sys.version


def execute_code(code):
    out = StringIO()
    saved = sys.stdout, sys.stderr
    sys.stdout = sys.stderr = out
    try:
        exec(compile(code, '<code>', 'exec'), {'__name__': '__main__'})
    except errors:
        out.write(traceback.format_exc())
    finally:
        sys.stdout, sys.stderr = saved
    return out.getvalue()


def _path(jar):
    return jar if isinstance(jar, string_types) else None


def _content(data):
    if data is not None and hasattr(data, 'get'):
        data = data.get('content')
    return data


def _load(jar, data):
    return jclass('com.selrenix.jar.JarLoader').get().load(_path(jar), _content(data))


def get_jar_key(jar, data=None):
    """The JAR given by path, or by its bytes (data, or data['content']): its key and spider class."""
    try:
        info = _load(jar, data)
    except errors:
        traceback.print_exc()
        info = None
    if info is None:
        return JarInfo(False)
    return JarInfo(True, info[0], info[1])


def apiContent(jar, jar_key, method, kwargs=None, args=None, filter=False):
    """Calls the spider's method: init(context, extend), with args, or else with filter alone."""
    try:
        loader = jclass('com.selrenix.jar.JarLoader').get()
        extend = kwargs.get('extend') if kwargs is not None else ''
        info = loader.load(_path(jar), _content(kwargs.get('jar')) if kwargs is not None else None)
        if info is None or (jar_key and info[0] != jar_key):
            return {'success': False, 'result': 'JAR not loaded: %s' % jar_key}
        if method == 'init':
            values = [None, extend]
        elif args is None:
            values = [filter]
        else:
            values = list(args)
        call_args = jclass('java.util.ArrayList')()
        for value in values:
            call_args.add(value)
        return {'success': True, 'result': loader.invoke(info[0], method, call_args)}
    except errors as e:
        return {'success': False, 'result': '%s' % e}
