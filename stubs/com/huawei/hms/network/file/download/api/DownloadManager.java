// Replacement for the download kit's DownloadManager (the kit is not served here): downloads over
// plain HTTP with HttpURLConnection, resumes with Range and keeps unfinished requests in a small
// record under the root dir.
package com.huawei.hms.network.file.download.api;

import android.content.Context;

import com.huawei.hms.network.file.api.GlobalRequestConfig;
import com.huawei.hms.network.file.api.Progress;
import com.huawei.hms.network.file.api.RequestConfig;
import com.huawei.hms.network.file.api.Response;
import com.huawei.hms.network.file.api.Result;
import com.huawei.hms.network.file.api.exception.NetworkException;
import com.huawei.hms.network.file.core.FileManagerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadManager {
    private static final int ERROR_NETWORK = 10000300;
    private static final int ERROR_HTTP_STATUS = 10000801;
    private static final int ERROR_UNKNOWN_REQUEST = 10042001;
    private static final int ERROR_PAUSED = 10042002;
    private static final int ERROR_CANCELED = 10042003;
    private static final int ERROR_WRITE = 10043005;
    private static final int NO_LIMIT = 0x40000000;
    private static final long PROGRESS_INTERVAL_MS = 200;
    // A pause or cancel takes effect when the next bytes arrive, or at this timeout.
    private static final int TIMEOUT_MS = 15000;
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    private final File rootDir;
    private final File recordFile;
    // Closed for good by closeThreadPools: later requests are rejected.
    private final ExecutorService pool;
    // Started and not finished, also kept in recordFile.
    private final Map<Long, GetRequest> requests = new LinkedHashMap<>();
    // Queued or running.
    private final Map<Long, Task> tasks = new HashMap<>();

    public static GlobalRequestConfig.Builder newGlobalRequestConfigBuilder() {
        return new GlobalRequestConfig.Builder();
    }

    public static RequestConfig.Builder newRequestConfigBuilder() {
        return new RequestConfig.Builder();
    }

    public static GetRequest.Builder newGetRequestBuilder() {
        return new GetRequest.Builder();
    }

    DownloadManager(String name, String rootDir, GlobalRequestConfig config) {
        this.rootDir = new File(rootDir);
        this.recordFile = new File(this.rootDir, name + ".requests");
        this.pool = Executors.newFixedThreadPool(Math.max(1, config.getThreadPoolSize()));
        loadRecord();
    }

    public synchronized void start(GetRequest request, FileRequestCallback callback) {
        if (request.id == 0) {
            request.id = NEXT_ID.incrementAndGet();
        }
        submit(request, callback, false);
    }

    /** Continues a known request from the bytes already on disk. */
    public synchronized Result resumeRequest(GetRequest request, FileRequestCallback callback) {
        if (request == null || !requests.containsKey(request.id)) {
            return new Result(ERROR_UNKNOWN_REQUEST, "unknown request");
        }
        submit(request, callback, true);
        return new Result(Result.SUCCESS, "");
    }

    /** Stops the transfer and keeps the partial file. */
    public synchronized void pauseRequest(long id) {
        Task task = tasks.get(id);
        if (task != null) {
            task.stop(ERROR_PAUSED);
        }
    }

    /** Stops the transfer, deletes the partial file and forgets the request. */
    public synchronized void cancelRequest(long id) {
        GetRequest request = requests.remove(id);
        saveRecord();
        Task task = tasks.get(id);
        if (task != null) {
            task.stop(ERROR_CANCELED);
        } else if (request != null) {
            fileOf(request).delete();
        }
    }

    public synchronized List<GetRequest> getAllRequests() {
        return new ArrayList<>(requests.values());
    }

    /** Stops every transfer, keeping the files, and forgets all requests. */
    public synchronized void destoryRequests() {
        for (Task task : tasks.values()) {
            task.stop(ERROR_PAUSED);
        }
        requests.clear();
        saveRecord();
    }

    public synchronized void closeThreadPools() {
        pool.shutdown();
    }

    private void submit(GetRequest request, FileRequestCallback callback, boolean resume) {
        requests.put(request.id, request);
        saveRecord();
        Task task = new Task(request, callback, resume);
        tasks.put(request.id, task);
        pool.execute(task);
    }

    private synchronized void finished(Task task, boolean forget) {
        long id = task.request.id;
        if (tasks.get(id) == task) {
            tasks.remove(id);
        }
        if (forget && requests.remove(id) != null) {
            saveRecord();
        }
    }

    private synchronized void update(GetRequest request) {
        if (requests.containsKey(request.id)) {
            requests.put(request.id, request);
            saveRecord();
        }
    }

    private File fileOf(GetRequest request) {
        File file = new File(request.filePath);
        return file.isAbsolute() ? file : new File(rootDir, request.filePath);
    }

    // One line a request: id, speed limit, retry times, url, file path.
    private void saveRecord() {
        StringBuilder text = new StringBuilder();
        for (GetRequest r : requests.values()) {
            text.append(r.id).append('\t').append(r.getSpeedLimit()).append('\t').append(r.config.getRetryTimes())
                    .append('\t').append(r.getUrl()).append('\t').append(r.filePath).append('\n');
        }
        try {
            rootDir.mkdirs();
            Files.write(recordFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Only resuming after a restart is lost.
        }
    }

    private void loadRecord() {
        if (!recordFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(recordFile.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split("\t", 5);
                if (parts.length < 5) {
                    continue;
                }
                GetRequest request = newGetRequestBuilder().speedLimit(Integer.parseInt(parts[1]))
                        .config(newRequestConfigBuilder().retryTimes(Integer.parseInt(parts[2])).build())
                        .url(parts[3]).filePath(parts[4]).build();
                request.id = Long.parseLong(parts[0]);
                requests.put(request.id, request);
            }
        } catch (IOException | NumberFormatException e) {
            requests.clear();
        }
    }

    public static class Builder {
        private final String name;
        private String rootDir = "";
        private GlobalRequestConfig config = new GlobalRequestConfig.Builder().build();

        public Builder(String name) {
            this.name = name;
        }

        public Builder fileRootDir(String dir) {
            this.rootDir = dir;
            return this;
        }

        public Builder commonConfig(GlobalRequestConfig config) {
            this.config = config;
            return this;
        }

        public DownloadManager build(Context context) {
            return new DownloadManager(name, rootDir, config);
        }
    }

    private class Task implements Runnable {
        private GetRequest request;
        private final FileRequestCallback callback;
        private final boolean resume;
        private volatile int stopCode;

        Task(GetRequest request, FileRequestCallback callback, boolean resume) {
            this.request = request;
            this.callback = callback;
            this.resume = resume;
        }

        void stop(int code) {
            stopCode = code;
        }

        @Override
        public void run() {
            if (stopCode != 0) {
                fail(new FileManagerException(stopCode, "stopped before start"), stopCode == ERROR_CANCELED);
                return;
            }
            GetRequest started = callback.onStart(request);
            // submit() saved the record already; only a rebuilt request is saved again.
            if (started != null && started != request) {
                request = started;
                update(request);
            }
            File file = fileOf(request);
            long done = resume ? file.length() : 0;
            int retries = request.config.getRetryTimes();
            while (true) {
                try {
                    transfer(file, done);
                    finished(this, true);
                    callback.onSuccess(new Response<>(request));
                    return;
                } catch (FileManagerException e) {
                    fail(e, false);
                    return;
                } catch (IOException e) {
                    if (stopCode != 0) {
                        fail(new FileManagerException(stopCode, "stopped"), stopCode == ERROR_CANCELED);
                        return;
                    }
                    if (retries-- <= 0) {
                        fail(new FileManagerException(ERROR_NETWORK, "network error: " + e.getMessage()), false);
                        return;
                    }
                    done = file.length();
                }
            }
        }

        private void fail(FileManagerException e, boolean deleteFile) {
            if (deleteFile) {
                fileOf(request).delete();
            }
            finished(this, e.getErrorCode() == ERROR_CANCELED);
            callback.onException(request, new NetworkException(e), new Response<>(request));
        }

        // Writes the file from byte done, or from 0 when the server ignores the Range.
        private void transfer(File file, long done) throws IOException, FileManagerException {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try {
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int status = conn.getResponseCode();
                if (status >= 400) {
                    throw new FileManagerException(ERROR_HTTP_STATUS, "HTTP " + status + " " + conn.getResponseMessage());
                }
                if (status != HttpURLConnection.HTTP_PARTIAL) {
                    done = 0;
                }
                long length = conn.getContentLengthLong();
                long total = length < 0 ? -1 : done + length;
                int limit = request.getSpeedLimit();
                boolean limited = limit > 0 && limit != NO_LIMIT;
                byte[] buffer = new byte[limited ? Math.max(1, Math.min(8192, limit / 10)) : 8192];
                long startTime = System.currentTimeMillis();
                long windowTime = startTime;
                long received = 0;
                long windowBytes = 0;
                long speed = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = open(file, done > 0)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        try {
                            out.write(buffer, 0, n);
                        } catch (IOException e) {
                            throw new FileManagerException(ERROR_WRITE, "write failed: " + e.getMessage());
                        }
                        done += n;
                        received += n;
                        windowBytes += n;
                        long now = System.currentTimeMillis();
                        if (limited) {
                            long wait = received * 1000 / limit - (now - startTime);
                            if (wait > 0) {
                                try {
                                    Thread.sleep(wait);
                                } catch (InterruptedException e) {
                                    throw new IOException("interrupted");
                                }
                                now = System.currentTimeMillis();
                            }
                        }
                        if (stopCode != 0) {
                            throw new IOException("stopped");
                        }
                        if (now - windowTime >= PROGRESS_INTERVAL_MS) {
                            speed = windowBytes * 1000 / (now - windowTime);
                            windowTime = now;
                            windowBytes = 0;
                            callback.onProgress(request, new Progress(done, total, speed));
                        }
                    }
                }
                if (total >= 0 && done < total) {
                    throw new IOException("connection closed at " + done + " of " + total);
                }
                callback.onProgress(request, new Progress(done, done, speed));
            } finally {
                conn.disconnect();
            }
        }

        private OutputStream open(File file, boolean append) throws FileManagerException {
            try {
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                return new FileOutputStream(file, append);
            } catch (IOException e) {
                throw new FileManagerException(ERROR_WRITE, "cannot open " + file + ": " + e.getMessage());
            }
        }
    }
}
