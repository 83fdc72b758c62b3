/*
 * Runs the downloader by hand against the URLs in the urls system property, saving each under the
 * external files dir by the name after its last '/'. Every URL is added with size 0 and the queue
 * started. Every 500 ms the test prints elapsed time, overall speed and each file's status name,
 * percent and bytes. It stops when every file is done or any has failed, then prints each file's
 * status, size on disk and error.
 */
package com.jalderio.amld.backgrounddownload;

import static com.jalderio.amld.backgrounddownload.BackgroundDownloadMgr.*;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Plays the Unity game's part: mvn -B test -Dtest=UnityHostExample -Durls=URL,URL,...
 * The queue stops at a failed file until the game retries it, so the polling ends at the first
 * failure.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void Run() throws Exception {
        // With the property unset, split gives one empty string, so one empty URL is added.
        String[] urls = System.getProperty("urls", "").split(",");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        File dir = activity.getExternalFilesDir(null);
        UnityBackgroundDownloadInit("Download done|Back to the game", "", true);
        for (String url : urls) {
            UnityBackgroundDownloadAdd(url, new File(dir, Name(url)).getPath(), 0, false);
        }
        UnityBackgroundDownloadStart();

        long start = System.currentTimeMillis();
        boolean ended = false;
        while (!ended) {
            Thread.sleep(500);
            StringBuilder line = new StringBuilder(String.format("%5.1fs speed %d B/s",
                    (System.currentTimeMillis() - start) / 1000f, UnityBackgroundDownloadGetSpeed()));
            int done = 0;
            for (String url : urls) {
                int status = UnityBackgroundDownloadGetStatus(url);
                // The int status is named through DownloadStatus ordinals, so the codes the
                // manager returns must follow that enum's order.
                line.append(String.format(" | %s %s %.0f%% %d B", Name(url), DownloadStatus.values()[status],
                        UnityBackgroundDownloadGetProgress(url) * 100, UnityBackgroundDownloadGetDownloadSize(url)));
                done += status == DownloadStatus.Done.ordinal() ? 1 : 0;
                // Any failure ends the loop, since the queue does not move past it.
                ended |= status == DownloadStatus.Failed.ordinal();
            }
            ended |= done == urls.length;
            System.out.println(line);
        }
        for (String url : urls) {
            System.out.println(String.format("%s: %s, %d bytes on disk, error: %s", url,
                    DownloadStatus.values()[UnityBackgroundDownloadGetStatus(url)],
                    new File(dir, Name(url)).length(), UnityBackgroundDownloadGetError(url)));
        }
    }

    private static String Name(String url) {
        // With no '/', lastIndexOf gives -1 and the whole URL is the name.
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
