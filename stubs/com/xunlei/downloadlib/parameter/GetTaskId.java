// Stand-in for the Xunlei download SDK's GetTaskId (native engine, not served): one task, its save file and state.
package com.xunlei.downloadlib.parameter;

import java.io.File;

public class GetTaskId {
    /** XLTaskHelper's task states: 0 waiting, 1 running, 2 done, 3 failed, 4 stopped. */
    public volatile int mStatus;
    public volatile String mErrorMsg;
    public volatile File mSaveFile;

    public GetTaskId(File saveFile) {
        mSaveFile = saveFile;
    }

    public File getSaveFile() {
        return mSaveFile;
    }
}
