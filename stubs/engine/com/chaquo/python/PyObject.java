// Stand-in for Chaquopy's com.chaquo.python.PyObject. It knows only the calls the app makes into
// yt-dlp (builtins.dict, yt_dlp.YoutubeDL, extract_info, sanitize_info, json.dumps) and hands
// extract_info on to Debian's yt-dlp program ("yt-dlp -J URL"), whose JSON is the info dict.
package com.chaquo.python;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PyObject {
    private final String kind;
    private final Object value;

    PyObject(String kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args) {
        if (kind.equals("builtins") && name.equals("dict")) {
            return new PyObject("dict", kwargs(args));
        }
        if (kind.equals("yt_dlp") && name.equals("YoutubeDL")) {
            Object params = args.length > 0 && args[0] instanceof PyObject ? ((PyObject) args[0]).value : null;
            return new PyObject("YoutubeDL", params instanceof Map ? params : new LinkedHashMap<String, Object>());
        }
        if (kind.equals("YoutubeDL") && name.equals("extract_info")) {
            // Unlike Chaquopy, which runs yt-dlp in-process, this runs the external program. The
            // info is its raw JSON text rather than a dict, and only the http_headers parameter is
            // passed on.
            return new PyObject("info", run((Map) value, (String) args[0]));
        }
        if (kind.equals("YoutubeDL") && name.equals("sanitize_info")) {
            // sanitize_info returns its argument as is, where yt-dlp gives a cleaned copy;
            // json.dumps then returns that JSON text unchanged.
            return (PyObject) args[0];
        }
        if (kind.equals("json") && name.equals("dumps")) {
            return new PyObject("str", String.valueOf(((PyObject) args[0]).value));
        }
        throw new PyException("AttributeError: '" + kind + "' object has no attribute '" + name + "'");
    }

    private static Map<String, Object> kwargs(Object[] args) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for (Object arg : args) {
            if (arg instanceof Kwarg) {
                map.put(((Kwarg) arg).key, ((Kwarg) arg).value);
            }
        }
        return map;
    }

    private static String run(Map params, String url) {
        List<String> command = new ArrayList<String>();
        command.add("yt-dlp");
        command.add("-J");
        command.add("--no-warnings");
        command.add("--no-playlist");
        Object headers = params.get("http_headers");
        if (headers instanceof PyObject && ((PyObject) headers).value instanceof Map) {
            for (Object e : ((Map) ((PyObject) headers).value).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                command.add("--add-header");
                command.add(entry.getKey() + ":" + entry.getValue());
            }
        }
        command.add("--");
        command.add(url);
        try {
            Process process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            int code = process.waitFor();
            errReader.join();
            if (code != 0) {
                String message = err.toString(StandardCharsets.UTF_8.name()).trim();
                throw new PyException("yt_dlp.utils.DownloadError: " + (message.isEmpty() ? "exit " + code : message));
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (PyException e) {
            throw e;
        } catch (Exception e) {
            throw new PyException("OSError: " + e);
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[65536];
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
