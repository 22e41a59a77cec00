// Stand-in for Chaquopy's com.chaquo.python.PyObject (not served): wraps a Jython object. As in Chaquopy, it is
// a Map of the object's attributes (get = getattr), Python None comes back as Java null, and Python 3 naming is
// kept: a Jython byte string (str) has the type name "bytes", a unicode string "str".
package com.chaquo.python;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.python.core.Py;
import org.python.core.PyUnicode;

public class PyObject extends AbstractMap<String, PyObject> {
    private final org.python.core.PyObject obj;

    private PyObject(org.python.core.PyObject obj) {
        this.obj = obj;
    }

    static PyObject fromJython(org.python.core.PyObject obj) {
        return obj == null || obj == Py.None ? null : new PyObject(obj);
    }

    public static PyObject fromJava(Object value) {
        return fromJython(toJython(value));
    }

    private static org.python.core.PyObject toJython(Object value) {
        if (value instanceof PyObject) {
            return ((PyObject) value).obj;
        }
        if (value instanceof String) {
            return new PyUnicode((String) value);
        }
        return Py.java2py(value);
    }

    public PyObject call(Object... args) {
        org.python.core.PyObject[] pyArgs = new org.python.core.PyObject[args.length];
        for (int i = 0; i < args.length; i++) {
            pyArgs[i] = toJython(args[i]);
        }
        return fromJython(obj.__call__(pyArgs));
    }

    public PyObject callAttr(String name, Object... args) {
        // If the attribute exists but is None, fromJython gives null and call throws a
        // NullPointerException here. Chaquopy instead raises a PyException for the TypeError of
        // calling None.
        return fromJython(obj.__getattr__(name)).call(args);
    }

    @Override
    public PyObject get(Object key) {
        return fromJython(obj.__findattr__(String.valueOf(key)));
    }

    @Override
    public Set<Entry<String, PyObject>> entrySet() {
        Set<Entry<String, PyObject>> entries = new LinkedHashSet<>();
        for (org.python.core.PyObject name : obj.__dir__().asIterable()) {
            entries.add(new SimpleEntry<>(name.toString(), get(name.toString())));
        }
        return entries;
    }

    public PyObject type() {
        return new PyObject(obj.getType()) {
            @Override
            public String toString() {
                String name = obj.getType().getName();
                name = "str".equals(name) ? "bytes" : "unicode".equals(name) ? "str" : name;
                return "<class '" + name + "'>";
            }
        };
    }

    public List<PyObject> asList() {
        List<PyObject> list = new ArrayList<>();
        for (org.python.core.PyObject item : obj.asIterable()) {
            list.add(fromJython(item));
        }
        return list;
    }

    public Map<PyObject, PyObject> asMap() {
        Map<PyObject, PyObject> map = new LinkedHashMap<>();
        for (org.python.core.PyObject key : obj.asIterable()) {
            map.put(fromJython(key), fromJython(obj.__getitem__(key)));
        }
        return map;
    }

    public boolean toBoolean() {
        return obj.__nonzero__();
    }

    public int toInt() {
        return obj.asInt();
    }

    public long toLong() {
        return obj.asLong();
    }

    @SuppressWarnings("unchecked")
    public <T> T toJava(Class<T> cls) {
        if (cls == byte[].class && obj instanceof org.python.core.PyString && !(obj instanceof PyUnicode)) {
            return (T) obj.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        Object value = obj.__tojava__(cls);
        if (value == Py.NoConversion) {
            throw new ClassCastException("Cannot convert " + type() + " to " + cls.getName());
        }
        return (T) value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PyObject && obj.equals(((PyObject) other).obj);
    }

    @Override
    public int hashCode() {
        return obj.hashCode();
    }

    @Override
    public String toString() {
        org.python.core.PyObject str = obj instanceof PyUnicode ? obj : obj.__str__();
        return str instanceof PyUnicode ? ((PyUnicode) str).getString() : str.toString();
    }
}
