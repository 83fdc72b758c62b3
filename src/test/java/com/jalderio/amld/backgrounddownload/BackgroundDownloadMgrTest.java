/*
 * Drives BackgroundDownloadMgr only through its static UnityBackgroundDownload entry points, as
 * the game does, under Robolectric and against a FileServer on 127.0.0.1. Each test clears the
 * singleton by reflection and captures System.out, where the assertions expect the UnityPlayer
 * used here to print each UnitySendMessage call as Object.Method(arg). Statuses are compared as
 * plain ints: the tests expect 0 for an unknown or destroyed URL, 1 while bytes flow, 2 when
 * paused, 3 when done and 4 when failed. Transfers run on background threads, so every check polls
 * with Await instead of idling a looper.
 */
package com.jalderio.amld.backgrounddownload;

import static com.jalderio.amld.backgrounddownload.BackgroundDownloadMgr.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The downloader through the static Unity API, as the game calls it, against a local file server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadMgrTest {
    private FileServer server;
    private Activity activity;
    private NotificationManager notificationManager;
    /**
     * Collects everything printed during a test; the Unity callback assertions read it as text.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    /**
     * The runner's own System.out, put back in TearDown so later output is not swallowed by the
     * buffer.
     */
    private PrintStream stdout;

    @Before
    public void SetUp() throws Exception {
        // Runs before anything else, so Init in this test builds a new manager instead of reusing
        // the previous test's queue.
        NewInstance();
        server = new FileServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager reaches its Android context through this field, so it is set before any
        // Init; the first test shows Init with it null creates no channel.
        UnityPlayer.currentActivity = activity;
        notificationManager = activity.getSystemService(NotificationManager.class);
        stdout = System.out;
        // Autoflush is on, so each printed line is in the buffer before a test reads it.
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void TearDown() {
        System.setOut(stdout);
        // DestroyAll runs only when a manager exists, and before server.close, so transfers are
        // stopped while the server is still up.
        if (Exist()) {
            UnityBackgroundDownloadDestroyAll();
        }
        server.close();
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void InitWaitsForTheActivityThenTheQueueDownloadsInOrder() throws Exception {
        // With no activity, Init must not create the notification channel; the second Init, with
        // the activity set, must.
        UnityPlayer.currentActivity = null;
        UnityBackgroundDownloadInit("Done|Back to game", "", true);
        assertNull(notificationManager.getNotificationChannel("amld_download_channel"));
        UnityPlayer.currentActivity = activity;
        UnityBackgroundDownloadInit("Done|Back to game", "quic.example", true);
        assertNotNull(notificationManager.getNotificationChannel("amld_download_channel"));

        // At 100000 B/s each 1024-byte chunk waits 10 ms. The 60000-byte a.bin is 59 chunks, about
        // 0.6 s, which is long enough to observe status 1 and a speed.
        server.rate = 100000;
        byte[] a = server.Put("a.bin", 60000);
        byte[] b = server.Put("b.bin", 30000);
        Add("a.bin", a.length);
        Add("b.bin", b.length);
        // old.bin is not on the server and goes in with the last flag true. The test expects it to
        // end with status 3 while no request for it reaches the server.
        UnityBackgroundDownloadAdd(server.Url("old.bin"), Path("old.bin"), 100, true);
        // Queued but not started yet, a URL still reads status 0.
        assertEquals(0, UnityBackgroundDownloadGetStatus(server.Url("a.bin")));
        assertTrue(UnityBackgroundDownloadStart());
        Await("a downloading", () -> UnityBackgroundDownloadGetStatus(server.Url("a.bin")) == 1);
        Await("speed reported", () -> UnityBackgroundDownloadGetSpeed() > 0
                && UnityBackgroundDownloadGetDownloadSize(server.Url("a.bin")) > 0);
        AwaitIdle();

        for (String name : new String[] {"a.bin", "b.bin", "old.bin"}) {
            assertEquals(name, 3, UnityBackgroundDownloadGetStatus(server.Url(name)));
        }
        assertArrayEquals(a, Read("a.bin"));
        assertArrayEquals(b, Read("b.bin"));
        assertEquals(1f, UnityBackgroundDownloadGetProgress(server.Url("b.bin")), 0f);
        assertEquals(b.length, UnityBackgroundDownloadGetDownloadSize(server.Url("b.bin")));
        // Each file was fetched once, in the order added, with no Range header.
        assertEquals(Arrays.asList("a.bin -", "b.bin -"), server.requests);
    }

    @Test
    public void PauseKeepsThePartialFileAndResumeCompletesIt() throws Exception {
        Init();
        // At 50000 B/s a chunk waits 20 ms, so the 100000-byte file takes about 2 s and the pause
        // lands mid-file.
        server.rate = 50000;
        byte[] data = server.Put("slow.bin", 100000);
        String url = Add("slow.bin", data.length);
        UnityBackgroundDownloadStart();
        PauseTransfer(url);
        long partial = new File(Path("slow.bin")).length();
        assertTrue(partial > 0 && partial < data.length);
        // The partial length must not move for 300 ms, which proves the paused transfer stopped
        // writing.
        Thread.sleep(300);
        assertEquals(partial, new File(Path("slow.bin")).length());

        assertTrue(UnityBackgroundDownloadResume());
        AwaitIdle();
        assertEquals(3, UnityBackgroundDownloadGetStatus(url));
        assertArrayEquals(data, Read("slow.bin"));
        // The resumed GET must start at the partial length, so the kept bytes are not fetched
        // again.
        assertEquals("slow.bin bytes=" + partial + "-", server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void FailuresReportTheErrorAndRetryFetchesAnew() throws Exception {
        Init();
        String missing = Add("missing.bin", 1000);
        UnityBackgroundDownloadStart();
        // The server has no such file yet, so the GET gets a 404 and the error text must carry
        // that code.
        Await("failed", () -> UnityBackgroundDownloadGetStatus(missing) == 4);
        assertTrue(UnityBackgroundDownloadGetError(missing), UnityBackgroundDownloadGetError(missing).contains("404"));

        byte[] data = server.Put("missing.bin", 1000);
        // Retry on the failed entry, now that the server holds the file, must bring it to status 3
        // with the full content.
        UnityBackgroundDownloadRetry(missing, Path("missing.bin"), 1000, true);
        AwaitIdle();
        assertEquals(3, UnityBackgroundDownloadGetStatus(missing));
        assertArrayEquals(data, Read("missing.bin"));

        byte[] other = server.Put("other.bin", 2000);
        // Retry also works for a URL that was never added and downloads it.
        UnityBackgroundDownloadRetry(server.Url("other.bin"), Path("other.bin"), 2000, true);
        AwaitIdle();
        assertArrayEquals(other, Read("other.bin"));

        // The file's folder cannot be made: the kit's write failure code.
        server.Put("full.bin", 1000);
        // other.bin is a regular file by now, so mkdirs cannot make it a folder and opening
        // full.bin under it fails.
        UnityBackgroundDownloadAdd(server.Url("full.bin"), Path("other.bin") + "/full.bin", 1000, false);
        UnityBackgroundDownloadStart();
        Await("no space", () -> UnityBackgroundDownloadGetStatus(server.Url("full.bin")) == 4);
        assertEquals("downloadNoSpace", UnityBackgroundDownloadGetError(server.Url("full.bin")));
    }

    @Test
    public void ResetStateStartsANewRequestAndDestroyDropsEntries() throws Exception {
        Init();
        server.rate = 50000;
        byte[] data = server.Put("slow.bin", 100000);
        String url = Add("slow.bin", data.length);
        UnityBackgroundDownloadStart();
        PauseTransfer(url);
        // ResetState with 0 on the paused entry makes the next Start send a new request with no
        // Range, as the request log shows: two plain GETs.
        UnityBackgroundDownloadResetState(url, 0);
        // Rate 0 serves at full speed, so the rest of the test doesn't wait on throttling.
        server.rate = 0;
        UnityBackgroundDownloadStart();
        AwaitIdle();
        assertArrayEquals(data, Read("slow.bin"));
        assertEquals(Arrays.asList("slow.bin -", "slow.bin -"), server.requests);

        server.rate = 50000;
        String second = Add("second.bin", server.Put("second.bin", 100000).length);
        UnityBackgroundDownloadStart();
        AwaitTransfer(second);
        // Destroy on a running entry forgets it: its status and downloaded size both read 0
        // afterwards.
        UnityBackgroundDownloadDestroy(second);
        assertEquals(0, UnityBackgroundDownloadGetStatus(second));
        assertEquals(0, UnityBackgroundDownloadGetDownloadSize(second));
        server.rate = 0;
        // third.bin still downloads after the Destroy.
        Add("third.bin", server.Put("third.bin", 1000).length);
        UnityBackgroundDownloadStart();
        AwaitIdle();
        assertArrayEquals(server.files.get("third.bin"), Read("third.bin"));

        // After DestroyAll the state reads false and even the finished slow.bin reads status 0.
        // The Add and Start that follow must still work.
        UnityBackgroundDownloadDestroyAll();
        assertFalse(UnityBackgroundDownloadGetState());
        assertEquals(0, UnityBackgroundDownloadGetStatus(url));
        Add("second.bin", 100000);
        assertTrue(UnityBackgroundDownloadStart());
        AwaitIdle();
        assertArrayEquals(server.files.get("second.bin"), Read("second.bin"));
    }

    @Test
    public void NetworkRulesPauseAndResumeAndTellUnity() throws Exception {
        Init();
        // The test starts on a mobile network, so that turning cellular access off has something
        // to react to.
        SetNetwork(ConnectivityManager.TYPE_MOBILE);
        server.rate = 50000;
        byte[] data = server.Put("slow.bin", 200000);
        String url = Add("slow.bin", data.length);
        UnityBackgroundDownloadStart();
        AwaitTransfer(url);

        // With cellular disallowed on a mobile network the transfer must pause and Unity must hear
        // state 0; switching to Wi-Fi must bring state 1 and the transfer back.
        UnityBackgroundDownloadSetAllowsCellularAccess(false);
        Await("paused on mobile", () -> UnityBackgroundDownloadGetStatus(url) == 2);
        assertTrue(unity.toString().contains("PluginCallback.SetDownloadState(0)"));
        SetNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(unity.toString().contains("PluginCallback.SetDownloadState(1)"));
        AwaitTransfer(url);

        // While unfocused, losing the network must pause the transfer with nothing sent to Unity.
        // Regaining focus then sends state 0.
        GetInstance().OnAppFocus(false);
        unity.reset();
        SetNetwork(-1);
        Await("paused without network", () -> UnityBackgroundDownloadGetStatus(url) == 2);
        assertEquals("", unity.toString());
        GetInstance().OnAppFocus(true);
        assertTrue(unity.toString().contains("PluginCallback.SetDownloadState(0)"));

        // Connections that break more often than the kit retries: resumed after a network check.
        server.rate = 0;
        // The next four responses stop halfway and drop the connection. After the Wi-Fi broadcast
        // the file must still complete, with every break used up.
        server.breaks.set(4);
        SetNetwork(ConnectivityManager.TYPE_WIFI);
        AwaitIdle();
        assertEquals(0, server.breaks.get());
        assertEquals(3, UnityBackgroundDownloadGetStatus(url));
        assertArrayEquals(data, Read("slow.bin"));
    }

    @Test
    public void SpeedLimitRestartsTheTransferAndFollowsFocus() throws Exception {
        Init();
        server.rate = 50000;
        String url = Add("slow.bin", server.Put("slow.bin", 300000).length);
        UnityBackgroundDownloadStart();
        AwaitTransfer(url);

        UnityBackgroundDownloadSetSpeedLimit(20000);
        AwaitLimit(url, 20000);
        GetInstance().OnAppFocus(false);
        AwaitLimit(url, 0x40000000);
        GetInstance().OnAppFocus(true);
        AwaitLimit(url, 20000);
    }

    @Test
    public void NotificationShowsProgressWhileUnfocusedAndTheDoneTips() throws Exception {
        Init();
        // A tips string without '|' must leave the earlier two-part tips in place, as the final
        // title and text show.
        UnityBackgroundDownloadSetDownloadDoneTips("All done|Back to the game");
        UnityBackgroundDownloadSetDownloadDoneTips("one part only");
        server.rate = 50000;
        byte[] data = server.Put("slow.bin", 150000);
        String url = Add("slow.bin", data.length);
        // Focus is lost before Start, so the progress notification appears from the first update.
        GetInstance().OnAppFocus(false);
        UnityBackgroundDownloadStart();
        Await("progress notice", () -> Notice() != null && UnityBackgroundDownloadGetSpeed() > 0
                && Notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("KB/S"));
        // The text must read speed, then done, then the 150000-byte total: 150000 / 1024 = 146.48
        // KB.
        assertTrue(Notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .matches("[0-9.]+(KB|MB)/S [0-9.]+(KB|MB)/146.48KB"));
        // The bar runs in percent.
        assertEquals(100, Notice().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Regaining focus must hide the notice at once, losing focus must bring it back, and a
        // pause must remove it immediately.
        GetInstance().OnAppFocus(true);
        assertNull(Notice());
        GetInstance().OnAppFocus(false);
        Await("notice again", () -> Notice() != null);
        UnityBackgroundDownloadPause(false);
        assertNull(Notice());
        Await("paused", () -> UnityBackgroundDownloadGetStatus(url) == 2);

        UnityBackgroundDownloadResume();
        AwaitIdle();
        // When the queue ends, notification 666 must show the tips split at '|' into title and
        // text.
        assertEquals("All done", Notice().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Back to the game", Notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void SavedRequestsResumeAfterARestartAndUnknownOnesAreCancelled() throws Exception {
        Init();
        server.rate = 50000;
        byte[] a = server.Put("a.bin", 100000);
        byte[] b = server.Put("b.bin", 100000);
        String urlA = Add("a.bin", a.length);
        String urlB = Add("b.bin", b.length);
        UnityBackgroundDownloadStart();
        // a.bin ends paused with a partial file. b.bin is retried, which restarts it, and then
        // paused, so both have entries saved.
        PauseTransfer(urlA);
        UnityBackgroundDownloadRetry(urlB, Path("b.bin"), b.length, true);
        PauseTransfer(urlB);
        long partial = new File(Path("a.bin")).length();
        assertTrue(new File(Path("b.bin")).exists());

        // Dropping the instance and calling Init again plays an app restart, in which the saved
        // requests are matched against what the game queues.
        NewInstance();
        Init();
        // Only a.bin is queued again. It must resume from its partial length, while b.bin, no
        // longer queued, must be cancelled and its partial file deleted.
        Add("a.bin", a.length);
        UnityBackgroundDownloadStart();
        AwaitIdle();
        assertArrayEquals(a, Read("a.bin"));
        assertTrue(server.requests.contains("a.bin bytes=" + partial + "-"));
        assertFalse(new File(Path("b.bin")).exists());
    }

    /**
     * m_instance is the private static singleton; setting it null makes the next Init build a new
     * manager.
     */
    private static void NewInstance() throws Exception {
        Field instance = BackgroundDownloadMgr.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void Init() {
        UnityBackgroundDownloadInit("Done|Back to game", "", true);
    }

    private String Path(String name) {
        // The paths the tests download to and read back, under the res folder of the external
        // files dir.
        return new File(activity.getExternalFilesDir(null), "res/" + name).getPath();
    }

    private String Add(String name, long size) {
        UnityBackgroundDownloadAdd(server.Url(name), Path(name), size, false);
        return server.Url(name);
    }

    private byte[] Read(String name) throws Exception {
        return Files.readAllBytes(new File(Path(name)).toPath());
    }

    private Notification Notice() {
        // Reads the notification posted with id 666; null when none is shown.
        return shadowOf(notificationManager).getNotification(666);
    }

    /**
     * A negative type means no active network. The connectivity broadcast is sent and the main
     * looper idled, so registered receivers have seen the change before this returns.
     */
    private void SetNetwork(int type) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        activity.getApplicationContext().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for status 1 with bytes already counted, so a following pause or setting change hits a
     * live transfer.
     */
    private static void AwaitTransfer(String url) throws InterruptedException {
        Await("transfer of " + url, () -> UnityBackgroundDownloadGetStatus(url) == 1
                && UnityBackgroundDownloadGetDownloadSize(url) > 0);
    }

    /** A user pause once bytes arrive: the transfer stops. */
    private static void PauseTransfer(String url) throws InterruptedException {
        AwaitTransfer(url);
        assertFalse(UnityBackgroundDownloadPause(false));
        Await("paused", () -> UnityBackgroundDownloadGetStatus(url) == 2);
    }

    private static void AwaitIdle() throws InterruptedException {
        Await("queue empty", () -> !UnityBackgroundDownloadGetState());
    }

    private static void AwaitLimit(String url, int limit) throws InterruptedException {
        // A new limit counts only once the manager's request carries it and the entry is
        // downloading again.
        Await("limit " + limit, () -> {
            BackgroundDownloadMgr.DownloadData data = GetInstance().GetDownloadData(url);
            return data.request.getSpeedLimit() == limit && data.status == DownloadStatus.Downloading;
        });
    }

    private static void Await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each condition gets 15 s, checked every 10 ms, before the test fails with the name of
        // the wait.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
