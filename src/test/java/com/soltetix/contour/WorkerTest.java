/*
 * Checks two concurrency helpers from the test thread. MessageThread is a worker that passes
 * queued messages, in queue order, to a handler. BlockingResultMatcher blocks a caller until one
 * of a set of wanted ids is added, or until a timeout passes. Latches, joins and a second thread
 * let the test see results produced on other threads without hanging.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WorkerTest {

    @Test(timeout = 20000)
    public void messageThreadDrainsItsQueueInOrderWhenSignalled() throws Exception {
        // The worker thread writes this list and the test thread reads it, hence a thread-safe
        // list.
        List<Object> received = new CopyOnWriteArrayList<>();
        CountDownLatch three = new CountDownLatch(3);
        MessageThread thread = new MessageThread((MessageHandler) message -> {
            received.add(message);
            three.countDown();
        });
        thread.setDaemon(true);
        thread.enqueue("b");
        thread.enqueue("c");
        // enqueueFirst puts "a" ahead of the two already queued, so the expected order is a, b, c.
        thread.enqueueFirst("a");
        // signalled before the worker starts waiting: the signal is kept
        assertTrue(thread.trySignal());
        assertTrue(thread.tryStart());
        // A thread can be started only once, so the second attempt reports false.
        assertFalse(thread.tryStart());
        // The handler counts the latch down once per message. The 5 s bound fails the test instead
        // of hanging it if fewer than three messages arrive.
        assertTrue(three.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a", "b", "c"), received);

        thread.enqueue("dropped");
        thread.clearQueue();
        // clearQueue dropped the only queued message, so dequeue on the empty queue gives null.
        assertEquals(null, thread.dequeue());
        // an interrupt stops the worker, and a later signal does not block on its lock
        thread.interrupt();
        thread.join(5000);
        assertTrue(thread.trySignal());
    }

    @Test
    public void matcherReturnsAnIdAddedWhileWaitingOrTimesOut() throws Exception {
        BlockingResultMatcher matcher = new BlockingResultMatcher();
        Vector<Integer> wanted = new Vector<>(Arrays.asList(3, 10));

        // A null or empty wanted list gives -1. A timeout gives -2, and a zero timeout gives -2 as
        // well.
        assertEquals(-1, matcher.match(null, 100));
        assertEquals(-1, matcher.match(new Vector<>(), 100));
        assertEquals(-2, matcher.match(wanted, 0));

        matcher.add(7);
        long start = System.currentTimeMillis();
        // 7 is not among the wanted 3 and 10, so the call waits out its 200 ms and gives -2. The
        // next line checks that it really waited.
        assertEquals(-2, matcher.match(wanted, 200));
        assertTrue(System.currentTimeMillis() - start >= 200);

        Thread adder = new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            matcher.add(10);
        });
        adder.start();
        // The adder adds 10 after about 100 ms, which wakes this waiting match well before its 5 s
        // limit.
        assertEquals(10, matcher.match(wanted, 5000));
        adder.join();

        // an id added earlier is returned at once, and only once
        matcher.add(3);
        assertEquals(3, matcher.match(wanted, 100));
        assertEquals(-2, matcher.match(wanted, 50));
        matcher.clear();
        // clear removed the 7 added earlier, so a match that wants only 7 now times out.
        assertEquals(-2, matcher.match(new Vector<>(Arrays.asList(7)), 50));
    }
}
