// Stand-in for the Xunlei download SDK's TorrentFileInfo (native engine, not served): one file of a torrent.
package com.xunlei.downloadlib.parameter;

import android.net.Uri;
import java.util.Locale;

public class TorrentFileInfo {
    public int mFileIndex;
    public String mFileName;
    public String mSubPath; // the path inside the torrent, "/"-joined; the file is saved under it
    public long mFileSize;
    public String mTorrentPath;

    public TorrentFileInfo(int index, String subPath, long size, String torrentPath) {
        mFileIndex = index;
        mSubPath = subPath;
        mFileName = subPath.substring(subPath.lastIndexOf('/') + 1);
        mFileSize = size;
        mTorrentPath = torrentPath;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public int getFileIndex() {
        return mFileIndex;
    }

    public String getExt() {
        int dot = mFileName.lastIndexOf('.');
        return dot < 0 ? "" : mFileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public String getSize() {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = mFileSize;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? mFileSize + " B" : String.format(Locale.ROOT, "%.2f %s", size, units[unit]);
    }

    /** magnet://<torrent path>?name=<path inside>&index=<i>: what addTorrentTask and getLocalUrl take apart. */
    public String getPlayUrl() {
        return "magnet://" + Uri.encode(mTorrentPath, "/") + "?name=" + Uri.encode(mSubPath) + "&index=" + mFileIndex;
    }
}
