// Stand-in for the Xunlei download SDK's TorrentInfo (native engine, not served): reads a .torrent file (bencode)
// for its info-hash (SHA-1 of the bencoded info dictionary) and its files.
package com.xunlei.downloadlib.parameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TorrentInfo {
    private static final List<String> MEDIA = Arrays.asList("mp4", "mkv", "avi", "rmvb", "rm", "flv", "ts", "m2ts",
            "mov", "wmv", "m4v", "webm", "mpg", "mpeg", "3gp", "vob", "mp3", "flac", "m4a", "aac", "wav", "ape", "ogg");

    public String mInfoHash;
    public String mMultiFileBaseFolder;
    public boolean mIsMultiFiles;
    public TorrentFileInfo[] mSubFileInfo;

    private byte[] data;
    private int pos;
    private int infoStart;
    private int infoEnd;
    private int depth;

    @SuppressWarnings("unchecked")
    public TorrentInfo(File torrent) throws IOException {
        data = Files.readAllBytes(torrent.toPath());
        Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) read()).get("info");
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(data, infoStart, infoEnd - infoStart);
            StringBuilder hex = new StringBuilder();
            for (byte b : sha1.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            mInfoHash = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        mMultiFileBaseFolder = text(info.get("name"));
        List<Map<String, Object>> files = (List<Map<String, Object>>) info.get("files");
        mIsMultiFiles = files != null;
        if (!mIsMultiFiles) {
            mSubFileInfo = new TorrentFileInfo[] {
                new TorrentFileInfo(0, mMultiFileBaseFolder, (Long) info.get("length"), torrent.getPath())};
            return;
        }
        mSubFileInfo = new TorrentFileInfo[files.size()];
        for (int i = 0; i < files.size(); i++) {
            List<String> path = new ArrayList<>();
            for (Object part : (List<Object>) files.get(i).get("path")) {
                path.add(text(part));
            }
            mSubFileInfo[i] = new TorrentFileInfo(i, String.join("/", path), (Long) files.get(i).get("length"),
                    torrent.getPath());
        }
    }

    /** The video and audio files, in torrent order. */
    public List<TorrentFileInfo> getMedias() {
        List<TorrentFileInfo> medias = new ArrayList<>();
        for (TorrentFileInfo file : mSubFileInfo) {
            if (MEDIA.contains(file.getExt())) {
                medias.add(file);
            }
        }
        return medias;
    }

    private static String text(Object bytes) {
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    /** One bencoded value at pos: Long, byte[], List or Map; notes where the value of an "info" key lies. */
    private Object read() throws IOException {
        if (pos >= data.length) {
            throw new IOException("truncated torrent");
        }
        byte c = data[pos];
        if (c == 'i') {
            int end = indexOf('e');
            long value = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
            pos = end + 1;
            return value;
        }
        if (c == 'l' || c == 'd') {
            pos++;
            depth++;
            List<Object> list = new ArrayList<>();
            Map<String, Object> map = new LinkedHashMap<>();
            while (pos < data.length && data[pos] != 'e') {
                if (c == 'l') {
                    list.add(read());
                    continue;
                }
                String key = text(read());
                int start = pos;
                map.put(key, read());
                if (key.equals("info") && depth == 1) {
                    infoStart = start;
                    infoEnd = pos;
                }
            }
            pos++;
            depth--;
            return c == 'l' ? list : map;
        }
        int colon = indexOf(':');
        int length = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
        int start = colon + 1;
        pos = start + length;
        return Arrays.copyOfRange(data, start, pos);
    }

    private int indexOf(char ch) throws IOException {
        for (int i = pos; i < data.length; i++) {
            if (data[i] == ch) {
                return i;
            }
        }
        throw new IOException("bad bencode at " + pos);
    }
}
