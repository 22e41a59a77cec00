// Stand-in for the Xunlei download SDK's BtSubTaskDetail (native engine, not served): the state of a torrent task's
// file.
package com.xunlei.downloadlib.parameter;

public class BtSubTaskDetail {
    public XLTaskInfo mTaskInfo;

    public BtSubTaskDetail(GetTaskId task) {
        mTaskInfo = new XLTaskInfo(task);
    }
}
