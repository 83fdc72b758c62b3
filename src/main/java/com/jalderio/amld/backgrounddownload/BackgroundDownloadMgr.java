/*
 * Runs a single queue of file downloads for Unity through a download library that can pause and
 * resume, and posts a progress notice while the app is in the background. Unity calls the static
 * Unity* wrappers: AddDownload registers entries, and StartDownload runs only the head of
 * downloadUrlList. DownloadCallback finds each DownloadData by url, updates it and, on success,
 * drops the head and starts the next one. A connectivity receiver feeds OnNetworkChange, which
 * pauses the queue when the network is gone or not allowed and resumes it when an allowed one
 * returns. SetSpeedLimit and OnAppFocus pause the task so that the status callback restarts it
 * with a new limit. InitDownloadManager must run before StartDownload, LoadResumeData and the
 * pause calls, which use downloadManager directly.
 */
package com.jalderio.amld.backgrounddownload;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.huawei.hms.network.file.api.GlobalRequestConfig;
import com.huawei.hms.network.file.api.Progress;
import com.huawei.hms.network.file.api.RequestConfig;
import com.huawei.hms.network.file.api.Response;
import com.huawei.hms.network.file.api.Result;
import com.huawei.hms.network.file.api.exception.NetworkException;
import com.huawei.hms.network.file.core.FileManagerException;
import com.huawei.hms.network.file.download.api.DownloadManager;
import com.huawei.hms.network.file.download.api.FileRequestCallback;
import com.huawei.hms.network.file.download.api.GetRequest;
import com.jalderio.amld.plugin.PluginCallback;
import com.jalderio.amld.util.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * 后台下载管理
 **/
public class BackgroundDownloadMgr {
    
    /**
     * Set at the end of a successful InitDownloadManager; DestroyDownloadAll clears it and sets it
     * again through a new init.
     */
    private boolean hadInit = false;
    /**
     * Last state passed to OnNetworkChange: 1 for Wi-Fi or Ethernet, 0 for mobile, -1 for no
     * network or any other type. It starts at 0, so until the receiver reports, StartDownload
     * treats the network as mobile.
     */
    private int networkState;
    private boolean showLog = false;
    private DownloadManager downloadManager;
    private DownloadCallback downloadCallback;
    /**
     * Queue of unfinished urls; only index 0 is downloaded, and with an empty queue start, pause
     * and resume return early.
     */
    private List<String> downloadUrlList = new ArrayList<>();
    /**
     * State for every added url, finished or not, keyed by url; callbacks look their entry up here
     * and ignore urls that are missing.
     */
    private Map<String, DownloadData> downloadDataDict = new HashMap<>();
    /**
     * Makes LoadResumeData run once, on the first start after init or after DestroyDownloadAll.
     */
    private boolean hadLoadResumeData = false;
    /**
     * True from a start that gets past the queue check until a pause, the last success or the
     * destruction of the head. It stays true when StartDownload stops because the network is not
     * allowed.
     */
    private boolean isDownloading = false;
    private BackgroundDownloadConnectReceiver connectReceiver;
    /**
     * Channel id created in InitNotification and set on each notification from Android O on.
     */
    String channelId = "amld_download_channel";
    NotificationManager notificationManager;
    /**
     * Default title and text of the finished notice; SetDownloadDoneTips replaces both.
     */
    private String downloadDoneTitle = "已下载完游戏资源";
    private String downloadDoneTips = "返回游戏即可体验唐三在斗罗大陆成神之旅。";
    /**
     * When false, only network state 1 allows downloading; DestroyDownloadAll sets it back to
     * true.
     */
    private boolean allowsCellularAccess = true;
    /**
     * Marks a pause caused by the network, so that OnNetworkChange resumes the queue once an
     * allowed network is back.
     */
    private boolean isNetworkChangePause = false;
    /**
     * Sum of fileSize over all entries, finished ones included, computed in LoadResumeData; it is
     * the denominator of the notification progress.
     */
    private long totalSize;
    /**
     * Last rate from onProgress, shown divided by 1024 as KB/S; pauses and exceptions set it to
     * zero.
     */
    private long speed;
    /**
     * Limit given to requests while the app has focus. Without focus, new requests get 0 and
     * onStart uses 0x40000000; SetSpeedLimit never stores -1.
     */
    private int speedLimit = 0;
    /**
     * Set when SetSpeedLimit pauses the running task; the next status callback clears it and calls
     * ResumeDownload, so the task restarts and onStart applies the current limit.
     */
    private boolean isChangeSpeedPause = false;
    private boolean isAppFocus = true;
    /**
     * Records a network pause that happened without focus, so that OnAppFocus can report the
     * paused state to Unity once focus returns.
     */
    private boolean isInBackgroundPause = false;
    /**
     * One-shot timer that rechecks the network after a retryable download error; it is cancelled
     * before being replaced, so at most one is pending.
     */
    private Timer timer;
    private DownloadStatusCallBack downloadStatusCallBack;
    /**
     * Domain handed to the library as a QUIC hint; only InitDownloadManager reads it, so it must
     * be set before init.
     */
    private String quichHint;
    /**
     * Created lazily by GetInstance and never cleared.
     */
    private static BackgroundDownloadMgr m_instance;

    /**
     * Prefers the application context of Unity's current activity and falls back to the activity
     * itself. Before Unity has an activity it returns null, and init, the receiver and notices
     * then skip their work.
     */
    private Context getContext() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return null;
        else {
            Context ctx = activity.getApplicationContext();
            return ctx == null ? activity : ctx;
        }
    }

    /**
     * Lets callers test for the singleton without creating it.
     */
    public static boolean Exist() {
		return m_instance != null;
	}

    /**
     * Creates the singleton on first use; every static Unity entry point goes through here.
     */
    public static BackgroundDownloadMgr GetInstance() {
		if (m_instance == null) {
			m_instance = new BackgroundDownloadMgr();
		}
		return m_instance;
	}

    /**
     * 拿到一个支持后台断点续传的下载器
     */
    public void InitDownloadManager() {
        // Runs once, and again after DestroyDownloadAll. A call made before Unity has an activity
        // returns before hadInit is set, so it can be repeated.
        if (hadInit)
            return;
        // 通用配置项
        GlobalRequestConfig.Builder builder = DownloadManager.newGlobalRequestConfigBuilder();
        // 线程池大小
        builder.threadPoolSize(1);
        // A null or empty hint adds no QUIC domain.
        if (quichHint != null && !quichHint.isEmpty()) {
            // 使用QUIC加速的域名(Quic Hints)
            List<String> quicHintDomains = new ArrayList<>();
            quicHintDomains.add(quichHint);
            builder.quicHints(quicHintDomains);
        }
        GlobalRequestConfig globalConfig = builder.build();
        Context context = this.getContext();
        if (context == null) {
            Logger.d("J后台下载，无法获取Context，初始化失败", true, showLog);
            return;
        }

        // 初始化下载器管理器
        String cacheDir = "";
        // With external storage unavailable, getExternalFilesDir returns null and getPath throws;
        // the error is logged and the manager is built with an empty root directory.
        try {
            cacheDir = context.getExternalFilesDir(null).getPath();
        } catch (Exception e) {
            Logger.d("J后台下载，获取下载路径错误 : " + e.getMessage(), false, showLog);
        }
        // A new manager is built on each init; DestroyDownloadAll destroys this one's requests and
        // closes its thread pools.
        downloadManager = new DownloadManager.Builder("amldDownloadManager")
                .fileRootDir(cacheDir) // 下载文件根目录
                .commonConfig(globalConfig)
                .build(context);

        downloadCallback = new DownloadCallback();

        // DownloadCallback calls this on start, exception and success. Only a pending speed-limit
        // pause makes it act, and then it restarts the queue without force, which works because
        // the pause has already cleared isDownloading.
        downloadStatusCallBack = new DownloadStatusCallBack() {
            @Override
            public void CallBack(DownloadStatus status) {
                Logger.d("J后台下载，下载状态回调 : " + status + " ， isDownloading ： " + isDownloading + " ， isChangeSpeedPause ： "
                        + isChangeSpeedPause, false, showLog);
                if (isChangeSpeedPause) {
                    isChangeSpeedPause = false;
                    Logger.d("J后台下载，恢复限速下载 : " + status + " ， isDownloading ： " + isDownloading + " ， isChangeSpeedPause ： "
                            + isChangeSpeedPause, false, showLog);
                    ResumeDownload();
                }
            }
        };
        this.InitNotification();
        // InitConnectReceiver returns if a receiver already exists, so the singleton registers one
        // receiver even across DestroyDownloadAll.
        this.InitConnectReceiver();
        hadInit = true;
    }

    /**
     * 设置快速的域名
     * @param quic
     */
    public void SetQuichHint(String quic) {
        this.quichHint = quic;
    }

    /**
     * With no context notificationManager stays null, and CancelNotification and
     * UpdateNotification then do nothing. Low channel importance makes the progress notice silent.
     */
    private void InitNotification() {
        Context context = this.getContext();
        if (context != null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "amld", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void SetShowLog(boolean show) {
        this.showLog = show;
    }

    /**
     * Expects "title|text": for example "Done|Back to the game" sets both parts, and parts after
     * the second are ignored. A string without '|' leaves both defaults.
     */
    public void SetDownloadDoneTips(String tips) {
        if (tips != null && !tips.isEmpty()) {
            String[] array = tips.split("\\|");
            if (array.length >= 2) {
                this.downloadDoneTitle = array[0];
                this.downloadDoneTips = array[1];
            }
        }
    }

    /**
     * Focus changes the limit the running task should use. If a limit is set, SetSpeedLimit(-1)
     * pauses the task so that onStart restarts it with the limit for the new focus state.
     */
    public void OnAppFocus(boolean focus) {
        this.isAppFocus = focus;

        if (this.isDownloading && this.speedLimit > 0) {
            this.SetSpeedLimit(-1);
        }

        // Regaining focus while downloading removes the background notice; UpdateNotification
        // posts nothing while the app has focus.
        if (this.isDownloading && this.isAppFocus) {
            this.CancelNotification();
        }

        // OnNetworkChange sends the paused state only while focused, so a pause that happened in
        // the background is reported here.
        if (this.isAppFocus && this.isInBackgroundPause) {
            this.isInBackgroundPause = false;
            PluginCallback.Sendunity3dSetDownloadState(0); //置下载状态为暂停
        }
    }

    /**
     * Every notice uses id 666, so this removes the single progress or done notice.
     */
    public void CancelNotification() {
        if (notificationManager == null)
            return;
        notificationManager.cancel(666);
    }

    /**
     * Posts only while downloading and without focus. An empty queue shows the done title and text
     * at full progress. Otherwise the title is a progress label and the text shows speed,
     * downloaded size and total size.
     */
    public void UpdateNotification() {
        if(!this.isDownloading || notificationManager == null || this.isAppFocus)
            return;
        Context context = this.getContext();
        if(context == null)
            return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String title = this.downloadDoneTitle;
        String tips = this.downloadDoneTips;
        int progress = 100;
        if (downloadUrlList.size() <= 0) {
            title = downloadDoneTitle;
            tips = downloadDoneTips;
            progress = 100;
        } else {
            // Speed is shown in KB/S, or in MB/S above 1024 KB/S, rounded to one decimal: a speed
            // of 2,621,440 gives 2560 KB, then 2.5 MB/S.
            float unitValue = speed / 1024.0f;
            String unitType = "KB/S";
            if (unitValue > 1024) {
                unitValue /=  1024.0f;
                unitType = "MB/S";
            }
            BigDecimal b1 = new BigDecimal(unitValue);
            float speedFloat = b1.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

            // The downloaded size sums finishedSize over all entries, so files added with
            // finish=true count in full.
            long downloadSize = 0;
            if (downloadDataDict.size() > 0) {
                for (DownloadData data : downloadDataDict.values()) {
                    downloadSize += data.finishedSize;
                }
            }
            // Scaled like the speed but up to GB, with two decimals: 3,221,225,472 gives 3,145,728
            // KB, then 3072 MB, then 3.0 GB.
            unitValue = downloadSize / 1024.0f;
            String sizeUnitType = "KB";
            if (unitValue > 1024) {
                unitValue /=  1024.0f;
                sizeUnitType = "MB";
            }
            if (unitValue > 1024) {
                unitValue /=  1024.0f;
                sizeUnitType = "GB";
            }
            b1 = new BigDecimal(unitValue);
            float downloadSizeFloat = b1.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

            // The total uses the same scaling. totalSize comes from LoadResumeData, which runs
            // only on the first start after init or DestroyDownloadAll, so entries added later are
            // not counted in it.
            float totalSizeFloat = (float)totalSize / 1024;
            String totalUnitType = "KB";
            if (totalSizeFloat > 1024) {
                totalSizeFloat /= 1024;
                totalUnitType = "MB";
            }
            if (totalSizeFloat > 1024) {
                totalSizeFloat /= 1024;
                totalUnitType = "GB";
            }

            b1 = new BigDecimal(totalSizeFloat);
            float totalSizeVal = b1.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            title = "资源下载中...";
            tips = String.format("%s%s %s%s/%s%s", speedFloat, unitType, downloadSizeFloat, sizeUnitType, totalSizeVal, totalUnitType);
            // Integer percent of downloaded over total, computed in float before the cast: 750 of
            // 1000 gives 75.
            progress = (int)((float) downloadSize / totalSize * 100);
        }
        try {
            // One drawable named push serves as both the small and the large icon; getIdentifier
            // returns 0 when no such drawable exists.
            builder.setContentTitle(title)
                    .setContentText(tips)
                    .setSmallIcon(GetdrawableByName("push", context))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), GetdrawableByName("push", context)))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
    
            // Tapping the notice opens the activity with the intent it was started with;
            // FLAG_IMMUTABLE is added only from Android M, where the flag exists.
            Activity activity = UnityPlayer.currentActivity;
            if(activity != null) {
                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                builder.setContentIntent(PendingIntent.getActivity(context, 0, activity.getIntent(), flags)); // 关联PendingIntent
            }
            // At 100 no bar is set, so the done notice shows text only.
            if (progress < 100) {
                builder.setProgress(100, progress, false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setCategory(Notification.CATEGORY_MESSAGE);
                builder.setChannelId(channelId);
            }
            // Errors from building or posting the notice are logged, and that update is skipped.
            Notification notify = builder.build();
            notificationManager.notify(666, notify); // 通过通知管理器发送通知
        } catch(Exception e) {
            Logger.d("J后台下载，推送失败 : " + e.getMessage(), false, showLog);
        }
    }

    /**
     * 根据名称得到图片id
     *
     * @return
     */
    public static int GetdrawableByName(String name, Context context) {
        return getIdByName(name, "drawable", context);
    }

    /**
     * 根据名称,names得到id
     *
     * @param name
     *            资源名称
     * @param type
     *            资源的类别
     * @param context
     *            此处传入了父类Context,可以通过getPackageName获取包名
     */
    static int getIdByName(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Each connectivity broadcast goes through UpdateNetworkType, which reports the active network
     * to OnNetworkChange.
     */
    private void InitConnectReceiver() {
        Context context = this.getContext();
        if (context == null || connectReceiver != null)
            return;

        connectReceiver = new BackgroundDownloadConnectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectReceiver, filter);
    }

    /**
     * 网络状态监测的回调
     */
    public void OnNetworkChange(int status) {
        Logger.d("J后台下载 : OnNetworkChange : " + status + " ， isDownloading ： " + isDownloading + " ， allowsCellularAccess ： "
                + allowsCellularAccess + " , isNetworkChangePause : " + isNetworkChangePause, false, showLog);

        int lastTransStatus = networkState;
        // Stored before the queue check, so StartDownload sees the latest network even when
        // nothing was queued at the time.
        networkState = status;

        if (downloadUrlList.size() <= 0) {
            return;
        }

        boolean isResume = false;
        // 不是WIFI网络
        if (isDownloading && ((allowsCellularAccess == false && status != 1) || status == -1)) {
            Logger.d("J后台下载，1 网络断开WiFI，暂停下载 , isNetworkChangePause : " + isNetworkChangePause, false, showLog);
            this.PauseDownload(false);
            // PauseDownload(false) leaves this flag alone; it must stay set so that a later
            // broadcast reporting an allowed network resumes the queue.
            isNetworkChangePause = true;
            isResume = false;
            Logger.d("J后台下载，2 网络断开WiFI，暂停下载 , isNetworkChangePause : " + isNetworkChangePause, false, showLog);

            if (isAppFocus) {
                PluginCallback.Sendunity3dSetDownloadState(0); //置下载状态为暂停
            } else {
                this.isInBackgroundPause = true;
            }
        }

        // Resume once the state is Wi-Fi, or mobile with cellular allowed. This condition is the
        // exact opposite of the pause check above, so a call that just paused cannot resume in the
        // same pass.
        if (isNetworkChangePause && status != -1 && (status == 1 || allowsCellularAccess)) {
            Logger.d("J后台下载，网络链接WiFI，继续下载", false, showLog);
            isResume = true;
        }
        
        
        // If the head failed last with one of the two codes onException retries on, any network
        // restarts it. The recheck that onException schedules arrives here.
        if (isDownloading && status != -1) {
            DownloadData data = this.GetDownloadData(downloadUrlList.get(0));
            if (data != null && (data.errorCode == 10000300 || data.errorCode == 10000403)) {
                Logger.d("J后台下载，因为网络切换导致失败，重新下载 : " + data.url, false, showLog);
                isResume = true;
            }
        }

        if (isResume) {
            isNetworkChangePause = false;
            // Forced because isDownloading can still be true, for example after a start that
            // stopped on the network check.
            this.ResumeDownload(isResume);
            if (isAppFocus) {
                PluginCallback.Sendunity3dSetDownloadState(1);  //置下载状态为下载
            }
        }
    }

    /**
     * 设置是否允许非WIFI下的网络下载
     */
    public void SetAllowsCellularAccess(boolean allow) {
        if (allowsCellularAccess != allow) {
            allowsCellularAccess = allow;
            if (connectReceiver != null) {
                Context context = this.getContext();
                connectReceiver.UpdateNetworkType(context);
            }
        }
    }

    /**
     * 设置限制的网速
     * @param speed
     */
    public void SetSpeedLimit(int speed) {
        if (this.speedLimit != speed || (this.speedLimit > 0 && speed == -1)) {
            Logger.d("J后台下载，1 设置限速 ： " + speed + " , " + speedLimit + " , isDownloading ：" + isDownloading, false,
                    showLog);
            if (speed != -1) {
                this.speedLimit = speed;
            }
            if (isDownloading) {
                if (downloadUrlList.size() <= 0) {
                    return;
                }
                DownloadData data = this.GetDownloadData(downloadUrlList.get(0));
                if (data == null)
                    return;
                Logger.d("J后台下载，2 设置限速 ： " + speed + " , " + this.speedLimit + " , status ：" + data.status
                        + " , isChangeSpeedPause : " + isChangeSpeedPause, false, showLog);
                // Only a task the library reports as running is paused; otherwise the new limit
                // waits for the next start.
                if (data.status == DownloadStatus.Downloading) {
                    isChangeSpeedPause = true;
                    this.PauseDownload(false);

                    Logger.d(
                            "J后台下载，3 设置限速 暂停： " + speed + " , " + this.speedLimit + " , status ：" + data.status
                                    + " , isChangeSpeedPause : " + isChangeSpeedPause,
                            false, showLog);
                }
            }
        }
    }

    /**
     * 加载本地数据，获取是否有可以恢复的下载中的任务
     */
    public void LoadResumeData() {
        List<GetRequest> list = this.downloadManager.getAllRequests();
        if (list != null) {
            Logger.d("J后台下载 : 开始加载恢复数据 : " + list.size(), false, showLog);
            for (int i = 0; i < list.size(); i++) {
                GetRequest request = list.get(i);
                String url = request.getUrl();
                long id = request.getId();
                DownloadData downloadData = this.GetDownloadData(url);
                if (downloadData != null) {
                    downloadData.id = id;
                    downloadData.request = request;
                } else {
                    this.downloadManager.cancelRequest(id);
                }
            }
        } else {
            Logger.d("J后台下载 : 开始加载恢复数据 : 没有恢复数据", false, showLog);
        }
        totalSize = 0;
        speed = 0;
        if (downloadDataDict != null && downloadDataDict.size() > 0) {
            for (DownloadData data : downloadDataDict.values()) {
                totalSize += data.fileSize;
            }
        }
    }

    /**
     * 根据url获取当前下载数据
     */
    public DownloadData GetDownloadData(String url) {
        if (this.downloadDataDict.containsKey(url)) {
            return this.downloadDataDict.get(url);
        }
        return null;
    }

    /**
     * 添加下载任务
     */
    public void AddDownload(String url, String filePath, long fileSize, boolean finish) {
        DownloadData data = this.GetDownloadData(url);
        if (data == null) {
            data = new DownloadData();
        }
        data.url = url;
        data.filePath = filePath;
        data.fileSize = fileSize;
        if (finish) {
            data.status = DownloadStatus.Done;
            data.finishedSize = fileSize;
            data.progress = 100;
        } else {
            data.status = DownloadStatus.Idle;
            if (!this.downloadUrlList.contains(url)) {
                this.downloadUrlList.add(url);
            }
        }
        if (!this.downloadDataDict.containsKey(url)) {
            this.downloadDataDict.put(url, data);
        }
    }

    /**
     * 开始加载下载任务
     */
    public void StartDownload() {
        StartDownload(false);
    }

    /**
     * Starts or resumes the head of the queue. force lets it run while isDownloading is already
     * true, as when onSuccess moves on, a retry restarts the head or a network change resumes it.
     */
    public void StartDownload(boolean force) {
        Logger.d("J后台下载文件开始", false, showLog);
        if (this.isDownloading && force == false) {
            Logger.d("J后台下载 : 重复调用开始，任务已经开始", false, showLog);
            return;
        }
        if (this.downloadUrlList.size() <= 0) {
            Logger.d("J后台下载 : 没有下载任务可开始", false, showLog);
            return;
        }

        // Must run before the head is read, so that a request the library kept is attached and
        // resumed instead of downloaded again.
        if (!hadLoadResumeData) {
            this.LoadResumeData();
            hadLoadResumeData = true;
        }

        boolean download = true;
        String url = downloadUrlList.get(0);
        DownloadData downloadData = this.GetDownloadData(url);
        if (downloadData == null)
            return;

        // Set before the network check, so a start refused for the network still counts as running
        // until OnNetworkChange resumes it.
        isDownloading = true;
        isChangeSpeedPause = false;

        Logger.d("J后台下载文件开始, status: " + downloadData.status + " ， isDownloading ： " + isDownloading + " ， isChangeSpeedPause ： "
                + isChangeSpeedPause, false, showLog);

        // Same rule as the pause check in OnNetworkChange; the initial networkState of 0 counts as
        // mobile.
        if ((this.allowsCellularAccess == false && this.networkState != 1) || this.networkState == -1) {
            Logger.d("J后台下载文件开始, 不允许移动网络下载并且当前不是Wifi网络，暂停下载： " + downloadData.url, false, showLog);
            this.isNetworkChangePause = true;
            return;
        }

        // A head the library already runs is left alone, which keeps forced calls from starting it
        // twice.
        if (downloadData.status == DownloadStatus.Downloading) {
            Logger.d("J后台下载文件开始, 当前任务正在下载中，不要重复开始： " + downloadData.url, false, showLog);
            return;
        }

        Logger.d("J后台下载文件开始 ： " + downloadData.url + ",  id : " + downloadData.id + " , state : " + downloadData.status,
                false, showLog);
        // Resumes a request the library kept. If resuming fails, that request is cancelled, the
        // entry is reset and a new request is built below.
        if (downloadData.CanResume()) {
            Logger.d("J后台下载文件, 1开始恢复下载 ： " + downloadData.url + ",  id : " + downloadData.id + " , state : "
                    + downloadData.status, false, showLog);
            Result result = this.downloadManager.resumeRequest(downloadData.request, downloadCallback);
            Logger.d("J后台下载文件, 2开始恢复下载 ： " + downloadData.url + ",  id : " + downloadData.id + " , state : "
                    + downloadData.status + ",  resultCode : " + result.getCode(), false, showLog);
            if (result.getCode() == Result.SUCCESS) {
                download = false;
            } else {
                Logger.d("J后台下载文件, 恢复下载失败 ： " + downloadData.url + ",  id : " + downloadData.id + " , state : "
                        + downloadData.status + ",  resultCode : " + result.getCode() + ",  resultMessage : " + result.getMessage(),
                        false, showLog);
                this.downloadManager.cancelRequest(downloadData.id);
                downloadData.Reset();
            }
        }

        if (download) {
            Logger.d("J后台下载文件开始, 创建新的下载 ： " + downloadData.url, false, showLog);
            // New requests retry three times and take the stored limit only while focused; onStart
            // corrects the limit if focus changed before the task began.
            RequestConfig config = DownloadManager.newRequestConfigBuilder()
                    .retryTimes(3)
                    .build();
            // 构造GetRequest请求任务
            GetRequest getRequest = DownloadManager.newGetRequestBuilder()
                    .filePath(downloadData.filePath)
                    .config(config)
                    .url(url)
                    .speedLimit(isAppFocus ? speedLimit : 0)    //非前台时限速值为0
                    .build();
            downloadManager.start(getRequest, downloadCallback);
        }

        // When started in the background, the first notice is posted at once.
        this.UpdateNotification();
    }

    /**
     * 暂停
     */
    public void PauseDownload() {
        Logger.d("J后台下载文件暂停，取消通知", false, showLog);
        this.isChangeSpeedPause = false;
        this.isNetworkChangePause = false;
        this.CancelTimer();
        this.PauseDownload(true);
    }

    /**
     * 暂停
     */
    public void PauseDownload(boolean needcancel) {
        Logger.d("J后台下载文件暂停", false, showLog);
        // Returns before touching the notice when nothing is running, so a second pause does
        // nothing.
        if (!this.isDownloading) {
            Logger.d("J后台下载 : 重复调用暂停，任务已经暂停", false, showLog);
            return;
        }
        if (needcancel) {
            this.CancelNotification();
        }
        if (this.downloadUrlList.size() <= 0) {
            Logger.d("J后台下载 : 没有下载任务可暂停", false, showLog);
            return;
        }
        // A kept notification is refreshed while isDownloading is still true, because
        // UpdateNotification returns early otherwise. The last notice shows a speed of 0. A
        // cancelled one is not posted again.
        this.speed = 0;
        if (!needcancel) {
            this.UpdateNotification();
        }
        this.isDownloading = false;
        DownloadData downloadData = this.GetDownloadData(downloadUrlList.get(0));
        // Only a head that has a library request, where id 0 means none, and is marked Downloading
        // is paused.
        if ((downloadData != null && downloadData.id != 0) && downloadData.status == DownloadStatus.Downloading) {
            Logger.d("J后台下载文件暂停 ： " + downloadData.url, false, showLog);
            this.downloadManager.pauseRequest(downloadData.id);
        }
    }

    /**
     * 恢复
     */
    public void ResumeDownload() {
        ResumeDownload(false);
    }

    /**
     * 恢复
     */
    public void ResumeDownload(boolean force) {
        this.isInBackgroundPause = false;
        Logger.d("J后台下载文件恢复", false, showLog);
        if (this.downloadUrlList.size() <= 0) {
            Logger.d("J后台下载 : 没有下载任务可恢复", false, showLog);
            return;
        }
        this.StartDownload(force);
    }

    /**
     * 重试
     */
    public void RetryDownload(String url, String path, long fileSize, boolean startDownload) {
        Logger.d("J后台下载文件重试 : " + url, false, showLog);
        this.PauseDownload();

        DownloadData data = this.GetDownloadData(url);
        if (data != null) {
            if (data.id != 0) {
                this.downloadManager.cancelRequest(data.id);
            }
            data.Reset();
        } else {
            this.AddDownload(url, path, fileSize, false);
        }

        // Removing before inserting keeps a single copy, so the url lands at index 0 whether or
        // not it was queued; a finished url is queued again this way.
        if (downloadUrlList.contains(url)) {
            downloadUrlList.remove(url);
        }
        downloadUrlList.add(0, url);

        if (startDownload) {
            this.StartDownload(true);
        }
    }

    /**
     * 取消定时器
     */
    public void CancelTimer() {
        if(this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * 销毁
     */
    public void DestroyDownload(String url) {
        Logger.d("J后台下载文件销毁 : " + url, false, showLog);
        // Removing the entry makes later callbacks for this url do nothing, since they look it up
        // by url. The library task is paused, not cancelled. Destroying the head ends the running
        // download, so a later start begins the next entry.
        if (downloadUrlList.contains(url)) {
            if (downloadUrlList.indexOf(url) == 0) {
                isDownloading = false;
            }
            downloadUrlList.remove(url);
        }
        if (this.downloadDataDict.containsKey(url)) {
            DownloadData downloadData = this.downloadDataDict.get(url);
            // A finished entry has no running request to pause.
            if (downloadData.id != 0 && downloadData.status != DownloadStatus.Done) {
                this.downloadManager.pauseRequest(downloadData.id);
            }
            this.downloadDataDict.remove(url);
        }
    }

    /**
     * 销毁
     */
    public void DestroyDownloadAll() {
        this.CancelTimer();
        Logger.d("J后台下载文件销毁所有任务 : " + downloadUrlList.size(), false, showLog);
        if (downloadUrlList.size() > 0) {
            if (this.downloadManager != null) {
                for (int i = 0; i < downloadUrlList.size(); i++) {
                    String url = downloadUrlList.get(i);
                    DownloadData downloadData = this.GetDownloadData(url);
                    // Each pause is wrapped in its own catch, so one failure does not stop the
                    // rest.
                    if ((downloadData != null && downloadData.id != 0) && downloadData.status == DownloadStatus.Downloading) {
                        try {
                            this.downloadManager.pauseRequest(downloadData.id);
                        } catch (Exception e) {
                            Logger.d("J后台下载，暂停任务失败 : " + url + " , " + e.getMessage(), false, showLog);
                        }
                    }
                }
            }
        }

        //销毁所有任务以及线程池
        if(downloadManager != null) {
            try {
                downloadManager.destoryRequests();
                downloadManager.closeThreadPools();
                Logger.d("J后台下载，销毁所有任务与线程池!", false, showLog);
            } catch(Exception e) {
                Logger.d("J后台下载，销毁所有任务与线程池 失败!! : " + e.getMessage(), false, showLog);
            }
        }

        this.isInBackgroundPause = false;
        downloadUrlList.clear();
        downloadDataDict.clear();
        hadLoadResumeData = false;
        isDownloading = false;
        allowsCellularAccess = true;
        isNetworkChangePause = false;
        isChangeSpeedPause = false;
        // Back to 0, the mobile value, until the receiver reports again.
        networkState = 0;
        totalSize = 0;
        speed = 0;
        this.CancelNotification();
        // The closed manager runs no new requests, so a new one is built for later starts.
        if (hadInit) {
            hadInit = false;
            this.InitDownloadManager();
        }
    }

    /**
     * The first call from Unity. Options are set before InitDownloadManager because the QUIC hint
     * is read only there; once init has succeeded, later calls change only the log flag and the
     * done texts.
     */
    public static void UnityBackgroundDownloadInit(String title, String quic, boolean showLog) {
        GetInstance().SetShowLog(showLog);
        GetInstance().SetDownloadDoneTips(title);
        GetInstance().SetQuichHint(quic);
        GetInstance().InitDownloadManager();
    }

    public static void UnityBackgroundDownloadSetQuichHint(String quic) {
        GetInstance().SetQuichHint(quic);
    }

    public static void UnityBackgroundDownloadSetDownloadDoneTips(String value) {
        GetInstance().SetDownloadDoneTips(value);
    }

    public static void UnityBackgroundDownloadAdd(String url, String path, long fileSize, boolean finish) {
        GetInstance().AddDownload(url, path, fileSize, finish);
    }

    public static boolean UnityBackgroundDownloadGetState() {
        return GetInstance().isDownloading;
    }

    /**
     * Returns isDownloading, which is also true when the start was refused because of the network.
     */
    public static boolean UnityBackgroundDownloadStart() {
        GetInstance().StartDownload();
        return GetInstance().isDownloading;
    }

    /**
     * true keeps and refreshes the notice and leaves the network and speed flags alone; false does
     * the full pause.
     */
    public static boolean UnityBackgroundDownloadPause(boolean showNotification) {
        if (showNotification) {
            GetInstance().PauseDownload(false);
        } else {
            GetInstance().PauseDownload();
        }
        return GetInstance().isDownloading;
    }

    public static boolean UnityBackgroundDownloadResume() {
        GetInstance().ResumeDownload();
        return GetInstance().isDownloading;
    }

    public static boolean UnityBackgroundDownloadRetry(String url, String path, long fileSize, boolean startDownload) {
        GetInstance().RetryDownload(url, path, fileSize, startDownload);
        return GetInstance().isDownloading;
    }

    public static void UnityBackgroundDownloadSetAllowsCellularAccess(boolean allow) {
        GetInstance().SetAllowsCellularAccess(allow);
    }

    public static void UnityBackgroundDownloadSetSpeedLimit(int speed) {
        GetInstance().SetSpeedLimit(speed);
    }

    /**
     * Returns the DownloadStatus ordinal: 0 Idle, 1 Downloading, 2 Pause, 3 Done, 4 Failed. An
     * unknown url reads as Idle.
     */
    public static int UnityBackgroundDownloadGetStatus(String url) {
        DownloadData downloadData = GetInstance().GetDownloadData(url);
        if (downloadData != null) {
            return downloadData.status.ordinal();
        }
        return DownloadStatus.Idle.ordinal();
    }

    public static long UnityBackgroundDownloadGetDownloadSize(String url) {
        DownloadData downloadData = GetInstance().GetDownloadData(url);
        if (downloadData != null) {
            return downloadData.finishedSize;
        }
        return 0;
    }

    /**
     * progress is an integer percent, so 75 becomes 0.75.
     */
    public static float UnityBackgroundDownloadGetProgress(String url) {
        DownloadData downloadData = GetInstance().GetDownloadData(url);
        if (downloadData != null) {
            return downloadData.progress / 100f;
        }
        return 0f;
    }

    /**
     * Narrows the long speed to int.
     */
    public static int UnityBackgroundDownloadGetSpeed() {
        return (int) GetInstance().speed;
    }

    /**
     * status is an ordinal as in UnityBackgroundDownloadGetStatus, and a value outside 0 to 4
     * throws ArrayIndexOutOfBoundsException. With id and request cleared, the next start builds a
     * new request instead of resuming.
     */
    public static void UnityBackgroundDownloadResetState(String url, int status) {
        DownloadData downloadData = GetInstance().GetDownloadData(url);
        if (downloadData != null) {
            downloadData.status = DownloadStatus.values()[status];
            downloadData.id = 0;
            downloadData.request = null;
            downloadData.errorCode = 0;
            downloadData.error = "";
        }
    }

    /**
     * An entry that has never been reset or failed returns null here.
     */
    public static String UnityBackgroundDownloadGetError(String url) {
        DownloadData downloadData = GetInstance().GetDownloadData(url);
        if (downloadData != null) {
            return downloadData.error;
        }
        return "";
    }

    public static void UnityBackgroundDownloadDestroy(String url) {
        GetInstance().DestroyDownload(url);
    }

    public static void UnityBackgroundDownloadDestroyAll() {
        GetInstance().DestroyDownloadAll();
    }

    /**
     * Unity reads and writes these ordinals through GetStatus and ResetState, so reordering them
     * changes the values Unity sees.
     */
    public enum DownloadStatus {
        Idle,
        Downloading,
        Pause,
        Done,
        Failed,
    }

    /**
     * Library callbacks for every request; each handler finds the entry by the request url and
     * does nothing to an unknown url.
     */
    public class DownloadCallback extends FileRequestCallback {

        @Override
        public GetRequest onStart(GetRequest task) {
            String url = task.getUrl();
            DownloadData downloadData = BackgroundDownloadMgr.this.GetDownloadData(url);
            if (downloadData != null) {
                int taskLimit = task.getSpeedLimit();
                // 0x40000000 compares equal to a limit of 0.
                if (taskLimit == 0x40000000) {
                    taskLimit = 0;
                }
                // Rebuilds the request when its limit differs from speedLimit or when it is
                // limited without focus. The new limit is speedLimit when one is set and the app
                // has focus, else 0x40000000: with speedLimit 500 and focus, a task at 0 gets 500,
                // and without focus a task at 500 gets 0x40000000.
                if (taskLimit != speedLimit || (isAppFocus == false && taskLimit > 0)) {
                    int limit = (speedLimit > 0 && isAppFocus) ? speedLimit : 0x40000000;
                    task = task.newBuilder().speedLimit(limit).build();
                }
                
                // The id and the possibly rebuilt request are kept so that later pause, cancel and
                // resume calls address this task.
                downloadData.id = task.getId();
                downloadData.request = task;
                downloadData.status = DownloadStatus.Downloading;
                Logger.d("J后台下载文件开始 : " + url + " , Id : " + downloadData.id, false, showLog);

                if(downloadStatusCallBack != null) {
                    downloadStatusCallBack.CallBack(downloadData.status);
                }
            }

            // The possibly rebuilt request is returned to the library.
            return task;
        }

        /**
         * 下载过程中的进度更新.
         *
         * @param progress 进度.
         */
        @Override
        public void onProgress(GetRequest task, Progress progress) {
            String url = task.getUrl();
            DownloadData downloadData = BackgroundDownloadMgr.this.GetDownloadData(url);
            if (downloadData != null) {
                Logger.d("J后台下载文件进度 : " + url + " , 进度 : " + progress.getProgress(), false, showLog);
                // Speed is zeroed for an entry already marked Pause, so a late progress event does
                // not show a stale rate.
                downloadData.finishedSize = progress.getFinishedSize();
                downloadData.progress = progress.getProgress();
                if (downloadData.status == DownloadStatus.Pause) {
                    BackgroundDownloadMgr.this.speed = 0;
                } else {
                    BackgroundDownloadMgr.this.speed = progress.getSpeed();
                }
                BackgroundDownloadMgr.this.UpdateNotification();
            }
        }

        /**
         * 下载中发现异常回调.
         *
         * @param task       task.
         * @param exception Exception.
         * @param response  Response.
         */
        @Override
        public void onException(GetRequest task, NetworkException exception, Response<GetRequest, File, Closeable> response) {
            // Zeroed for every exception, before the entry lookup.
            BackgroundDownloadMgr.this.speed = 0;
            String url = task.getUrl();
            DownloadData downloadData = BackgroundDownloadMgr.this.GetDownloadData(url);
            if (downloadData != null) {
                long id = task.getId();
                // The cause is read as FileManagerException to get the library's error code.
                FileManagerException fileex = (FileManagerException) exception.getCause();
                int errorCode = fileex.getErrorCode();
                // Treated as a pause: the entry becomes Pause and keeps its id and request, so it
                // can resume.
                if (errorCode == 10042002) {
                    downloadData.status = DownloadStatus.Pause;
                    Logger.d("J后台下载文件暂停 : " + url + " , Id : " + id, false, showLog);
                } else if (errorCode == 10042003) {
                    downloadData.status = DownloadStatus.Idle;
                    Logger.d("J后台下载文件取消 : " + url + " , Id : " + id, false, showLog);
                } else if (errorCode == 10000300 ||
                        errorCode == 10000403) {
                    // The two codes OnNetworkChange also checks. The entry is paused with its code
                    // kept, and after 100 ms the receiver re-reads the network, so OnNetworkChange
                    // restarts the head if a network is up.
                    Logger.d("J后台下载,网络异常，重新恢复下载 : " + url + " , Id : " + id, false, showLog);
                    downloadData.status = DownloadStatus.Pause;
                    downloadData.errorCode = errorCode;
                    
                    // Captured for the timer task; a null context makes UpdateNetworkType report
                    // -1.
                    final Context contextForTimer = BackgroundDownloadMgr.this.getContext();
                    // Cancelling first keeps one recheck pending when errors repeat.
                    BackgroundDownloadMgr.this.CancelTimer();
                    BackgroundDownloadMgr.this.timer = new Timer();
                    BackgroundDownloadMgr.this.timer.schedule(new TimerTask() // TimerTask是一个实现了Runnable接口的抽象类
                    {
                        @Override
                        public void run() {
                            if (connectReceiver != null) {
                                connectReceiver.UpdateNetworkType(contextForTimer);
                            }
                        }
                    }, 100);
                } else {
                    // Any other code fails the entry; CanResume is then false, so the next start
                    // builds a new request.
                    Logger.d("J后台下载文件错误 : " + url + " , error : " + exception.getMessage(), false, showLog);
                    downloadData.status = DownloadStatus.Failed;
                    // Running out of space gets a fixed error string Unity can match; other errors
                    // keep the library's message.
                    if (errorCode == 10043005) {
                        downloadData.error = "downloadNoSpace";
                    } else {
                        downloadData.error = exception.getMessage();
                    }
                    downloadData.errorCode = errorCode;
                }

                if(downloadStatusCallBack != null) {
                    downloadStatusCallBack.CallBack(downloadData.status);
                }
            }

            // Runs for unknown urls too, so the notice shows the zeroed speed.
            BackgroundDownloadMgr.this.UpdateNotification();
        }

        /**
         * 下载成功.
         *
         * @param response File.
         */
        @Override
        public void onSuccess(Response response) {
            // The url is dropped from the queue and the notice updated while isDownloading is
            // still true, so an empty queue shows the done text.
            String url = ((GetRequest) response.getRequest()).getUrl();
            DownloadData downloadData = BackgroundDownloadMgr.this.GetDownloadData(url);
            if (downloadData != null) {
                downloadData.status = DownloadStatus.Done;
                downloadUrlList.remove(url);
                Logger.d("J后台下载文件完成 : " + url, false, showLog);
                BackgroundDownloadMgr.this.UpdateNotification();

                if (downloadUrlList.size() > 0) {
                    // Forced because isDownloading is still true; the next head starts without a
                    // call from Unity.
                    BackgroundDownloadMgr.this.StartDownload(true);
                } else {
                    isDownloading = false;
                    Logger.d("J后台下载所有任务完成", false, showLog);
                }

                // When another file has started, StartDownload has already cleared any pending
                // speed-limit flag, so this call does not restart the queue.
                if(downloadStatusCallBack != null) {
                    downloadStatusCallBack.CallBack(downloadData.status);
                }
            }
        }
    }

    /**
     * Maps the active network to the states OnNetworkChange uses: mobile 0, Wi-Fi or Ethernet 1,
     * any other type -1.
     */
    public class BackgroundDownloadConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateNetworkType(context);
        }

        public void UpdateNetworkType(Context context) {
            boolean isConnected = false;
            if (context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                    isConnected = true;

                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            GetInstance().OnNetworkChange(0);
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_ETHERNET:
                            GetInstance().OnNetworkChange(1);
                            break;
                        default:
                            GetInstance().OnNetworkChange(-1);
                            break;
                    }
                }
            }
            // Reports -1 for a null context and for a missing or unavailable network.
            if (isConnected == false) {
                GetInstance().OnNetworkChange(-1);
            }
        }
    }

    /**
     * Its CallBack does nothing; InitDownloadManager supplies the override that restarts the queue
     * after a speed-limit pause.
     */
    public class DownloadStatusCallBack {
        public void CallBack(DownloadStatus status) {
        } 
    }

    /**
     * Per-url state shared by the manager and the callbacks; id 0 means no library request is
     * attached.
     */
    public class DownloadData {
        public String url;
        public long id;
        public String filePath;
        public long fileSize;
        public long finishedSize;
        public int progress;
        public String error;
        public DownloadStatus status;
        public GetRequest request;
        public int errorCode;

        public boolean CanResume() {
            // Resumable only with a library request attached and a status other than Failed.
            return this.id != 0 && this.request != null && this.status != DownloadStatus.Failed;
        }

        /**
         * Clears status, progress and error but keeps url, path, size, id and request.
         */
        public void Reset() {
            this.status = DownloadStatus.Idle;
            this.finishedSize = 0;
            this.progress = 0;
            this.error = "";
            this.errorCode = 0;
        }
    }
}

/**
 * UNITY调用脚本接口定义
 * 
 * 初始化函数：
 * AndroidJavaObject downloadCls =
 * AndroidJavaClass("com.jalderio.amld.backgrounddownload.BackgroundDownloadMgr"
 * );
 * downloadCls.CallStatic("UnityBackgroundDownloadInit",
 * downloadDoneTips,quichHint,showLogs);
 * 
 * 下载状态： Idle, Downloading, Pause, Done, Failed,
 * 
 * public static void UnityBackgroundDownloadAdd(string url, string path, long
 * fileSize, bool finish)   添加下载文件，如果finish为true,表示已下载完成，否则表示未完成，将会重新下载
 * public static bool UnityBackgroundDownloadStart()    开始下载
 * public static bool UnityBackgroundDownloadPause(bool noCancelNotify)    暂停下载，如果noCancelNotify为true表示暂停不会取消当前下载通知
 * public static void UnityBackgroundDownloadDestroy(String url)    销毁下载
 * public static bool UnityBackgroundDownloadRetry(String url, String path, long fileSize, bool startDownload)    重新下载
 * public static int UnityBackgroundDownloadGetStatus(String url)   获取下载状态
 * public static long UnityBackgroundDownloadGetDownloadSize(String url)    获取当前下载大小
 * public static float UnityBackgroundDownloadGetProgress(String url)   获取下载进度
 * public static int UnityBackgroundDownloadGetSpeed()  获取下载速度
 * public static void UnityBackgroundDownloadResetState(String url, int status) 重置状态
 * public static String UnityBackgroundDownloadGetError(String url) 获取下载错误信息
 * public static void UnityBackgroundDownloadSetAllowsCellularAccess(bool
 * allows) 设置WIFI或运营商流量下载
 * public static void UnityBackgroundDownloadSetSpeedLimit(int speed)   设置限速
 **/
