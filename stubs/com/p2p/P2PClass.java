// Stand-in for com.p2p.P2PClass, the native P2P engine behind ftp/xg links (not served). No peer reaches this
// machine: the swarm is the Xunlei stand-in's network folder (ThunderPath.network(), system property
// "xunlei.network"), where a link's path names the file (ftp://host:port/dir/a.mp4 -> <folder>/dir/a.mp4).
// Field a is the loopback port it serves on; b(path) starts serving the link's file as /<GBK-encoded name>, a(path)
// stops it (path: the link's GBK bytes).
package com.p2p;

import android.net.Uri;
import com.xunlei.downloadlib.ThunderPath;
import fi.iki.elonen.NanoHTTPD;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2PClass {
    private static final Charset GBK = Charset.forName("GBK");
    public int a;
    private final Map<String, File> serving = new ConcurrentHashMap<>();

    public P2PClass() {
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                File file = serving.get(session.getUri().substring(1));
                try {
                    if (file != null && file.isFile()) {
                        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                                new FileInputStream(file), file.length());
                    }
                } catch (IOException e) {
                    // gone meanwhile: not found
                }
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not shared: " + session.getUri());
            }
        };
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        a = server.getListeningPort();
    }

    public void b(byte[] path) throws UnsupportedEncodingException {
        String link = new String(path, GBK);
        serving.put(key(link), new File(ThunderPath.network(), Uri.parse(link).getPath()));
    }

    public void a(byte[] path) throws UnsupportedEncodingException {
        serving.remove(key(new String(path, GBK)));
    }

    /** The name as the served URL carries it (GBK, percent-encoded), as NanoHTTPD decodes it (UTF-8). */
    private static String key(String link) throws UnsupportedEncodingException {
        String name = Uri.parse(link).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = new File(link).getName();
        }
        return URLDecoder.decode(URLEncoder.encode(name, "GBK"), "UTF-8");
    }
}
