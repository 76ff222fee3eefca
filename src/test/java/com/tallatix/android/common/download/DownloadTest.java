/*
 * Drives the download helper against the local server and records what its listener receives. Each
 * test builds a task with a unique file name and a listener that appends every progress call and
 * stores the final outcome, then waits for that outcome. One test fetches an existing file and
 * checks the written length against the last progress report; the other asks for a missing path
 * and expects a LoadException with no file left behind.
 */
package com.tallatix.android.common.download;

import static com.tallatix.android.host.StoreHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallatix.android.common.exception.LoadException;
import com.tallatix.android.host.AppHost;
import com.tallatix.android.host.FreshApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A file fetched by the download helper: its progress and its end, success or failure, reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Base address of the local server that the tests start.
     */
    private static final String SERVER = "http://127.0.0.1:" + AppHost.SERVER_PORT;

    @Rule
    public final FreshApp app = new FreshApp();

    /**
     * Each entry is {downloaded, total, done as 1 or 0}.
     */
    private final List<long[]> progress = new ArrayList<>();
    /**
     * Null until the download ends, then "done", the failure's throwable or "failed"; volatile so
     * a write from another thread is seen by the wait loop.
     */
    private volatile Object outcome;

    @Test
    public void aFileIsWrittenWithItsProgressReported() {
        DownloadTask task = task("/files/img/cover.png");
        RetrofitLoadHelper.getInstance().download(task);
        until(() -> outcome != null);

        assertEquals("done", outcome);
        long length = task.getTargetFile().length();
        assertTrue(length > 0);
        // The final report must cover the whole file: downloaded and total both equal to the file
        // length, with done set.
        long[] last = progress.get(progress.size() - 1);
        assertEquals(length, last[0]);
        assertEquals(length, last[1]);
        assertEquals(1, last[2]);
        assertTrue(task.isValid());
    }

    @Test
    public void aMissingFileIsReportedAsAFailure() {
        DownloadTask task = task("/files/missing.apk");
        RetrofitLoadHelper.getInstance().download(task);
        until(() -> outcome != null);

        assertTrue(outcome instanceof LoadException);
        // A failed download leaves no target file.
        assertFalse(task.getTargetFile().exists());
    }

    private DownloadTask task(String path) {
        AppHost.startServer();
        DownloadTask task = new DownloadTask();
        task.setUrl(SERVER + path);
        // The time prefix gives each run a new file name, e.g. "…-cover.png", so an earlier file
        // can't satisfy the checks.
        task.setFileName(System.nanoTime() + "-" + path.substring(path.lastIndexOf('/') + 1));
        task.setProgressListener(new CallBackInterface() {
            @Override
            public void onProgress(DownloadTask task, long downloaded, long total, boolean done) {
                synchronized (progress) {
                    progress.add(new long[]{downloaded, total, done ? 1 : 0});
                }
            }

            @Override
            public void onSuccess(DownloadTask task, byte[] bytes) {
                outcome = "done";
            }

            @Override
            public void onFailure(DownloadTask task, Throwable throwable) {
                // A failure without a throwable still sets a non-null outcome, so the wait ends.
                outcome = throwable == null ? "failed" : throwable;
            }
        });
        return task;
    }
}
