// Stand-in for the Xunlei download SDK's XLTaskHelper (com.xunlei.downloadlib, a native engine, not served).
// No peer network is reachable here: the network is a folder on this machine (ThunderPath.network(), system property
// "xunlei.network") holding .torrent files with their content beside them (the file or folder the torrent's
// info.name names) and plain files for ed2k links. A magnet task finds its torrent there by info-hash; a torrent task
// copies the file it asks for from there into its save folder (it waits while the folder lacks that file); getLocalUrl
// serves a done task's file on a loopback HTTP server. Task states: 0 waiting, 1 running, 2 done, 3 failed, 4 stopped.
package com.xunlei.downloadlib;

import android.net.Uri;
import com.xunlei.downloadlib.parameter.BtSubTaskDetail;
import com.xunlei.downloadlib.parameter.GetTaskId;
import com.xunlei.downloadlib.parameter.TorrentFileInfo;
import com.xunlei.downloadlib.parameter.TorrentInfo;
import com.xunlei.downloadlib.parameter.XLTaskInfo;
import fi.iki.elonen.NanoHTTPD;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XLTaskHelper {
    private static final Pattern BTIH = Pattern.compile("xt=urn:btih:([0-9a-fA-F]{40})");
    private static XLTaskHelper instance;
    private final List<GetTaskId> tasks = new CopyOnWriteArrayList<>();
    private NanoHTTPD server;

    public static synchronized XLTaskHelper get() {
        if (instance == null) {
            instance = new XLTaskHelper();
        }
        return instance;
    }

    /** Fetches a magnet's torrent into saveDir/<info-hash>.torrent; keeps looking while it isn't in the network. */
    public GetTaskId parse(String url, File saveDir) {
        Matcher m = BTIH.matcher(url);
        String hash = m.find() ? m.group(1).toLowerCase(Locale.ROOT) : null;
        GetTaskId task = add(new GetTaskId(new File(saveDir, hash + ".torrent")));
        if (hash == null) {
            return fail(task, "not a BitTorrent magnet: " + url);
        }
        task.mStatus = 1;
        if (!fetchTorrent(task, hash)) {
            Thread look = new Thread(() -> {
                try {
                    while (task.mStatus == 1 && !fetchTorrent(task, hash)) {
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "xl-parse-" + hash);
            look.setDaemon(true);
            look.start();
        }
        return task;
    }

    private boolean fetchTorrent(GetTaskId task, String hash) {
        File torrent = findTorrent(hash);
        if (torrent == null) {
            return false;
        }
        try {
            Files.copy(torrent.toPath(), task.mSaveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.mStatus = 2;
        } catch (IOException e) {
            fail(task, e.getMessage());
        }
        return true;
    }

    private static File findTorrent(String hash) {
        File[] torrents = ThunderPath.network().listFiles((dir, name) -> name.endsWith(".torrent"));
        for (File torrent : torrents == null ? new File[0] : torrents) {
            try {
                if (new TorrentInfo(torrent).mInfoHash.equals(hash)) {
                    return torrent;
                }
            } catch (IOException | RuntimeException e) {
                // not a torrent: not the one looked for
            }
        }
        return null;
    }

    public XLTaskInfo getTaskInfo(GetTaskId task) {
        return new XLTaskInfo(task);
    }

    public TorrentInfo getTorrentInfo(File torrent) throws IOException {
        return new TorrentInfo(torrent);
    }

    /** Downloads file index of the torrent into saveDir (under its path inside the torrent). */
    public GetTaskId addTorrentTask(File torrent, File saveDir, int index) {
        GetTaskId task = add(new GetTaskId(saveDir));
        try {
            TorrentInfo info = new TorrentInfo(torrent);
            TorrentFileInfo file = info.mSubFileInfo[index];
            File source = findTorrent(info.mInfoHash);
            if (source == null) {
                return fail(task, "no peer has torrent " + info.mInfoHash);
            }
            task.mSaveFile = new File(saveDir, file.mSubPath);
            String inside = info.mIsMultiFiles ? info.mMultiFileBaseFolder + "/" + file.mSubPath : file.mSubPath;
            return download(task, new File(source.getParentFile(), inside), file.mFileSize);
        } catch (IOException | RuntimeException e) {
            return fail(task, String.valueOf(e));
        }
    }

    public BtSubTaskDetail getBtSubTaskInfo(GetTaskId task, int index) {
        return new BtSubTaskDetail(task);
    }

    /** ed2k://|file|<name>|<size>|<hash>|/ (or a thunder:// link holding one): the network's file of that name and size. */
    public GetTaskId addThunderTask(String url, File saveDir) {
        if (url.startsWith("thunder://")) {
            String inner = new String(Base64.getDecoder().decode(url.substring(10)), StandardCharsets.UTF_8);
            url = inner.substring(2, inner.length() - 2); // "AA" + link + "ZZ"
        }
        String[] parts = url.split("\\|");
        boolean ed2k = url.startsWith("ed2k://|file|") && parts.length > 3;
        GetTaskId task = add(new GetTaskId(new File(saveDir, ed2k ? Uri.decode(parts[2]) : "unknown")));
        if (!ed2k) {
            return fail(task, "not an ed2k file link: " + url);
        }
        return download(task, new File(ThunderPath.network(), task.mSaveFile.getName()), Long.parseLong(parts[3]));
    }

    private GetTaskId download(GetTaskId task, File source, long size) {
        if (!source.isFile() || source.length() != size) {
            return task; // no peer has the file: the task waits (0), as the SDK's does
        }
        task.mStatus = 1;
        try {
            task.mSaveFile.getParentFile().mkdirs();
            Files.copy(source.toPath(), task.mSaveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.mStatus = 2;
        } catch (IOException e) {
            fail(task, e.getMessage());
        }
        return task;
    }

    public void stopTask(GetTaskId task) {
        task.mStatus = 4;
    }

    public void deleteTask(GetTaskId task) {
        task.mStatus = 4;
        tasks.remove(task);
    }

    /** The URL that serves the file while a done task holds it. */
    public synchronized String getLocalUrl(File file) {
        try {
            if (server == null) {
                server = new NanoHTTPD("127.0.0.1", 0) {
                    @Override
                    public Response serve(IHTTPSession session) {
                        File wanted = new File(session.getUri());
                        for (GetTaskId task : tasks) {
                            if (task.mStatus == 2 && wanted.equals(task.mSaveFile)) {
                                try {
                                    return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(wanted.getName()),
                                            new FileInputStream(wanted), wanted.length());
                                } catch (IOException e) {
                                    break;
                                }
                            }
                        }
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no task holds " + wanted);
                    }
                };
                server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            }
            return "http://127.0.0.1:" + server.getListeningPort() + Uri.encode(file.getAbsolutePath(), "/");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Ends every task and the local server. */
    public synchronized void release() {
        for (GetTaskId task : tasks) {
            task.mStatus = 4;
        }
        tasks.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private GetTaskId add(GetTaskId task) {
        tasks.add(task);
        return task;
    }

    private static GetTaskId fail(GetTaskId task, String message) {
        task.mErrorMsg = message;
        task.mStatus = 3;
        return task;
    }
}
