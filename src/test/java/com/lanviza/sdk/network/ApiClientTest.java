/*
 * Checks that ApiClient reports a request's callbacks on the main thread even when the call comes
 * from a plain thread with no Looper. A collector is started and stopped at once so its port
 * refuses the connection. sendEvents runs on a separate thread, and the test then pumps the main
 * looper until finish arrives, checking the callback order, the thread of every callback and the
 * exception type.
 */
package com.lanviza.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.sdk.http.RequestParams;
import com.lanviza.sdk.http.ResponseCallback;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /** Records each call with the thread it ran on. */
    static class Recorder extends ResponseCallback {
        final List<String> calls = new ArrayList<String>();
        final List<Thread> threads = new ArrayList<Thread>();
        /**
         * The last failure, kept for the ConnectException check and used as that assertion's
         * message.
         */
        Throwable error;

        @Override
        public void onStart() {
            record("start");
        }

        @Override
        public void onSuccess(String content) {
            record("success");
        }

        @Override
        public void onFailure(Throwable error, String content) {
            this.error = error;
            record("failure");
        }

        @Override
        public void onFinish() {
            record("finish");
        }

        /**
         * synchronized because the callbacks may run on a thread other than the test's.
         */
        private synchronized void record(String call) {
            calls.add(call);
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void aCallFromAThreadWithoutLooperReportsTheRefusalOnTheMainThread() throws Exception {
        Collector gone = Collector.start(0);
        // Stopping right after start leaves a known port with nothing listening on it.
        gone.stop();
        final ApiClient client = new ApiClient("http://127.0.0.1:" + gone.getPort());
        final Recorder recorder = new Recorder();

        // the event upload thread has no Looper
        Thread uploader = new Thread(new Runnable() {
            @Override
            public void run() {
                client.sendEvents("1", "token", "{\"events\":[]}", recorder);
            }
        });
        uploader.start();
        // join makes sure sendEvents has returned before the looper is pumped.
        uploader.join();

        // Callbacks posted to the main looper run only when it is idled, so the loop idles every
        // 20 ms until finish is recorded or 20 seconds pass.
        long deadline = System.currentTimeMillis() + 20000;
        while (!recorder.calls.contains("finish") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("[start, failure, finish]", recorder.calls.toString());
        for (Thread thread : recorder.threads) {
            // Every callback, including onStart, ran on the main looper's thread.
            assertSame(Looper.getMainLooper().getThread(), thread);
        }
        assertTrue(String.valueOf(recorder.error), recorder.error instanceof ConnectException);
    }
}
