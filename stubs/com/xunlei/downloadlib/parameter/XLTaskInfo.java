// Stand-in for the Xunlei download SDK's XLTaskInfo (native engine, not served): a task's state when asked.
package com.xunlei.downloadlib.parameter;

public class XLTaskInfo {
    public int mTaskStatus;
    public String mErrorMsg;

    public XLTaskInfo(GetTaskId task) {
        mTaskStatus = task.mStatus;
        mErrorMsg = task.mErrorMsg;
    }

    public int getTaskStatus() {
        return mTaskStatus;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
