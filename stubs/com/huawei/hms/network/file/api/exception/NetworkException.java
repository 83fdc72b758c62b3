// Replacement for the download kit's class of the same name (the kit is not served here).
package com.huawei.hms.network.file.api.exception;

import com.huawei.hms.network.file.core.FileManagerException;

public class NetworkException extends Exception {
    public NetworkException(FileManagerException cause) {
        super(cause.getMessage(), cause);
    }
}
