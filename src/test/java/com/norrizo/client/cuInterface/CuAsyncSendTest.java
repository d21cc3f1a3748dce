/*
 * Tests CuAsyncSend, which is started with start() to run one command through a NetworkManager and
 * hands the reply and a timeout flag to a callback. A stub transport stands in for the network: it
 * records the timeout it was given, can be marked busy, can hold every send on a latch, and
 * answers cancels at once. The send helper turns the callback into a future, so each test waits
 * for its result with a bound.
 */
package com.norrizo.client.cuInterface;

import static org.junit.Assert.*;

import com.norrizo.client.network.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** CuAsyncSend: the timeout flag, the wait for a busy transport, and the places for commands. */
@RunWith(RobolectricTestRunner.class)
public class CuAsyncSendTest {

    /** A transport that answers after a while (null = nothing came within the timeout). */
    static class Transport extends NetworkManager {
        final String reply;
        final CountDownLatch release;
        volatile int timeoutSeen;

        Transport(String reply, CountDownLatch release) {
            this.reply = reply;
            this.release = release;
        }

        void setBusy(boolean b) {
            busy = b;
        }

        @Override
        public String send(String data, int timeout) {
            timeoutSeen = timeout;
            try {
                if (release != null)
                    release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return reply;
        }

        @Override
        public String sendCancel(String data, int timeout) {
            return "cancelled";
        }
    }

    static String[] send(NetworkManager manager, boolean cancel) throws Exception {
        CompletableFuture<String[]> done = new CompletableFuture<>();
        // The callback gets the reply and whether it timed out; both go into the array as text, so
        // assertArrayEquals compares them in one step.
        new CuAsyncSend(manager, "GETA", 1234, cancel, (result, timeout) -> done.complete(new String[]{result, String.valueOf(timeout)})).start();
        return done.get(15, TimeUnit.SECONDS);
    }

    @Test
    public void noReplyIsATimeoutAndAReplyIsNot() throws Exception {
        Transport silent = new Transport(null, null);
        assertArrayEquals(new String[]{null, "true"}, send(silent, false));
        assertEquals(1234, silent.timeoutSeen);
        assertArrayEquals(new String[]{"{}", "false"}, send(new Transport("{}", null), false));
        // Only a null reply counts as a timeout; reply text that names a socket timeout is passed
        // on as an ordinary answer.
        assertArrayEquals(new String[]{"error:SocketTimeoutException", "false"}, send(new Transport("error:SocketTimeoutException", null), false));
        // No connection at all answers at once, as a timeout.
        assertArrayEquals(new String[]{null, "true"}, send(null, false));
    }

    @Test
    public void commandWaitsWhileTheTransportIsBusy() throws Exception {
        Transport transport = new Transport("{}", null);
        // The transport starts busy and a second thread clears the flag after 500 ms; the reply
        // arrives only after that, so at least 500 ms must pass.
        transport.setBusy(true);
        long start = System.currentTimeMillis();
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            transport.setBusy(false);
        }).start();
        assertArrayEquals(new String[]{"{}", "false"}, send(transport, false));
        assertTrue(System.currentTimeMillis() - start >= 500);
    }

    @Test
    public void cancelGetsThroughWhileTheCommandPlacesAreTaken() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Transport slow = new Transport("{}", release);
        CompletableFuture<String> first = new CompletableFuture<>(), second = new CompletableFuture<>(), third = new CompletableFuture<>();
        new CuAsyncSend(slow, "ATTC", 1000, false, (r, t) -> first.complete(r)).start();
        new CuAsyncSend(slow, "ATTC", 1000, false, (r, t) -> second.complete(r)).start();
        // The pause gives both ATTC commands time to block inside send on the latch, so they hold
        // the command places when the next command starts.
        Thread.sleep(300);
        new CuAsyncSend(slow, "GETA", 1000, false, (r, t) -> third.complete(r)).start();
        // The cancel still completes while both places are taken; it goes through sendCancel,
        // which answers at once.
        assertArrayEquals(new String[]{"cancelled", "false"}, send(slow, true));
        Thread.sleep(300);
        assertFalse("a third command waits for a place", third.isDone());
        // Opening the latch frees the blocked sends, after which the third command gets a place
        // and answers.
        release.countDown();
        assertEquals("{}", third.get(15, TimeUnit.SECONDS));
        assertEquals("{}", first.get(1, TimeUnit.SECONDS));
    }
}
