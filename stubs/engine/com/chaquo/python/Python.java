// Stand-in for Chaquopy's com.chaquo.python.Python: the app's Python runtime, here only the yt-dlp engine (see PyObject).
package com.chaquo.python;

public class Python {
    private static Python instance;

    public abstract static class Platform {
    }

    public static synchronized void start(Platform platform) {
        if (instance == null) {
            instance = new Python();
        }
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
        // Any name gives a new PyObject here and nothing is imported, unlike Chaquopy, which
        // imports the module and throws PyException when that fails.
        return new PyObject(name, null);
    }

    public PyObject getBuiltins() {
        return new PyObject("builtins", null);
    }
}
