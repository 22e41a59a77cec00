// Stand-in for Chaquopy's com.chaquo.python.Python (not served): hands on to Jython 2.7
// (org.python:jython-standalone). The program's own modules (src/main/python) are found on the class path
// (the build copies them there) or, failing that, in the source folder.
package com.chaquo.python;

import java.io.File;
import java.util.Properties;

import org.python.core.Py;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.core.imp;

public class Python {
    /** Chaquopy's platform base class: AndroidPlatform extends it. */
    public static class Platform {
    }

    private static Python instance;

    private final PySystemState sys;

    private Python(PySystemState sys) {
        this.sys = sys;
    }

    public static synchronized void start(Platform platform) {
        if (instance != null) {
            throw new IllegalStateException("Python already started");
        }
        Properties props = new Properties();
        props.setProperty("python.import.site", "false");
        props.setProperty("python.console.encoding", "UTF-8");
        props.setProperty("python.io.encoding", "UTF-8");
        ClassLoader loader = Python.class.getClassLoader();
        PySystemState.initialize(System.getProperties(), props, new String[0], loader);
        PySystemState sys = Py.getSystemState();
        sys.setClassLoader(loader);
        sys.dont_write_bytecode = true;
        sys.path.append(new PyString("__pyclasspath__/"));
        File source = new File("src/main/python");
        if (source.isDirectory()) {
            sys.path.append(new PyString(source.getAbsolutePath()));
        }
        instance = new Python(sys);
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized Python getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Python is not started");
        }
        return instance;
    }

    public PyObject getModule(String name) {
        Py.setSystemState(sys);
        return PyObject.fromJython(imp.importName(name.intern(), true));
    }

    public PyObject getBuiltins() {
        return getModule("__builtin__");
    }
}
