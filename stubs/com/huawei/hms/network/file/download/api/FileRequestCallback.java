// Replacement for the download kit's class of the same name (the kit is not served here).
package com.huawei.hms.network.file.download.api;

import com.huawei.hms.network.file.api.Progress;
import com.huawei.hms.network.file.api.Response;
import com.huawei.hms.network.file.api.exception.NetworkException;

import java.io.Closeable;
import java.io.File;

/** Called on the manager's worker thread. */
public abstract class FileRequestCallback {
    /** Returns the request to run, which may be a rebuilt copy of the given one. */
    public abstract GetRequest onStart(GetRequest request);

    public abstract void onProgress(GetRequest request, Progress progress);

    public abstract void onException(GetRequest request, NetworkException exception,
            Response<GetRequest, File, Closeable> response);

    public abstract void onSuccess(Response<GetRequest, File, Closeable> response);
}
