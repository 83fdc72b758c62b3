// Replacement for the download kit's class of the same name (the kit is not served here).
package com.huawei.hms.network.file.core;

public class FileManagerException extends Exception {
    private final int errorCode;

    public FileManagerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
