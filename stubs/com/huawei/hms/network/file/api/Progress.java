// Replacement for the download kit's class of the same name (the kit is not served here).
package com.huawei.hms.network.file.api;

public class Progress {
    private final long finishedSize;
    private final long totalSize;
    private final long speed;

    public Progress(long finishedSize, long totalSize, long speed) {
        this.finishedSize = finishedSize;
        this.totalSize = totalSize;
        this.speed = speed;
    }

    /** Percent of the whole file, 0 to 100; 0 while the size is unknown. */
    public int getProgress() {
        return totalSize > 0 ? (int) (finishedSize * 100 / totalSize) : 0;
    }

    public long getFinishedSize() {
        return finishedSize;
    }

    /** Bytes per second. */
    public long getSpeed() {
        return speed;
    }
}
