/*
 * Tests network links and the dispatcher. The first test runs a TCP acceptor on a free port and
 * connects to it. It then reads the accepted link with a blocking reader whose callback parses
 * length-prefixed packets, checking that a packet split across writes reaches the callback whole.
 * The second test posts actions before the dispatcher's owner thread starts: they schedule two
 * alarms and then unschedule one. It checks that the scheduled alarm fires exactly once and the
 * cancelled one never fires. waitFor polls a condition for up to five seconds.
 */
package com.prilavia.emx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilavia.io.IOBuffer;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class EmxTest {
    @Test
    public void aPacketSplitAcrossReadsReachesTheCallbackWhole() throws Exception {
        // Port 0 lets the operating system choose a free port, which the acceptor then writes back
        // into the descriptor's properties.
        final UtlAddressDescriptor d = UtlAddressDescriptor.parse("tcp://127.0.0.1:0&spinread=false", null);
        final LinkedBlockingQueue<EmxNwLnk> accepted = new LinkedBlockingQueue<EmxNwLnk>();
        final EmxNwLnkAcceptor acceptor = EmxNwLnkAcceptor.create(d, new EmxNwLnkAcceptor.Callback() {
            public void handleAcceptedLink(EmxNwLnk link) {
                accepted.add(link);
            }

            public void handleAcceptorFailure(Throwable cause) {
            }
        });
        // The acceptor runs on its own thread, and accepted links reach the test through the
        // queue.
        new Thread(acceptor::run).start();
        // The bound port is read from the descriptor under localportbound and checked to be an
        // Integer before it goes into the connect URL.
        final Object port = d.props.get(EmxNwLnkProps.Socket.localportbound.toString());
        assertTrue(port instanceof Integer);

        final EmxNwLnk out = EmxNwLnkConnector.create("tcp://127.0.0.1:" + port + "&flushtimeout=0").connect();
        // This waits up to five seconds for the server side of the link; the reader is attached to
        // it below.
        final EmxNwLnk in = accepted.poll(5, TimeUnit.SECONDS);
        // packets: a 4-byte length, then that many bytes
        final List<byte[]> packets = new CopyOnWriteArrayList<byte[]>();
        final CountDownLatch closed = new CountDownLatch(1);
        final EmxNwLnkReader reader = EmxNwLnkBlockingReader.create(in, new EmxNwLnkReader.Callback() {
            // Here n is the number of unread bytes starting at buffer offset 0. The loop consumes
            // only whole packets and returns how many bytes it used, so a partial packet stays for
            // a later call. After the 20-byte write, n is 20: the first packet uses 4+3=7 bytes,
            // 13 remain, and the second packet needs 4+100000, so the method returns 7.
            public int handleReadData(EmxNwLnk link, IOBuffer buf, int n) {
                int pos = 0;
                // The check for 4 available bytes comes first, so the length prefix is read only
                // when it is fully present.
                while (n - pos >= 4 && n - pos >= 4 + buf.getInt(pos)) {
                    final byte[] packet = new byte[buf.getInt(pos)];
                    buf.getBytes(pos + 4, packet, 0, packet.length);
                    packets.add(packet);
                    pos += 4 + packet.length;
                }
                return pos;
            }

            // Closure releases the latch that the test waits on after closing the writing side.
            public void handleLinkClosure(EmxNwLnk link) {
                closed.countDown();
            }

            public void handleLinkFailure(EmxNwLnk link, Throwable cause) {
            }
        }, false);
        new Thread(reader::run).start();

        // Layout: length 3 at offset 0, its bytes at offsets 4 to 6, length 100000 at offset 7,
        // and the data from offset 11. The total is 100011 bytes.
        final IOBuffer buf = IOBuffer.create(4 + 3 + 4 + 100000);
        buf.putInt(0, 3);
        buf.putBytes(4, new byte[] {1, 2, 3}, 0, 3);
        final byte[] big = new byte[100000];
        for (int i = 0; i < big.length; i++) {
            // The cast wraps every 256 values, so the large packet is not uniform and any
            // reordering of bytes would show in the comparison.
            big[i] = (byte)i;
        }
        buf.putInt(7, big.length);
        buf.putBytes(11, big, 0, big.length);
        // Blocking writes let each call return its full length, which the assertions check.
        out.configureBlockingWrite(true);
        // the first packet and part of the second, then the rest in a gathering write
        assertEquals(20, out.write(buf, 0, 20));
        // Waiting here ensures the first packet was delivered on its own before the rest is sent;
        // exactly one packet must have arrived.
        waitFor(() -> !packets.isEmpty());
        assertEquals(1, packets.size());
        // Two ranges of the same buffer go out in one gathering write: 49980 bytes from offset 20,
        // and 100011-50000=50011 bytes from offset 50000. Together they make the remaining
        // 100011-20=99991 bytes.
        assertEquals(buf.getLength() - 20, out.write(new IOBuffer[] {buf, buf}, new int[] {20, 50000}, new int[] {49980, buf.getLength() - 50000}, 2));
        out.close();

        // Closing the writer lets the reader see the closure; by then both packets must have been
        // parsed.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertEquals(2, packets.size());
        assertArrayEquals(new byte[] {1, 2, 3}, packets.get(0));
        assertArrayEquals(big, packets.get(1));
        acceptor.close();
        in.close();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The loop ends when the condition holds or after five seconds. It returns quietly on
        // timeout and leaves failure to the caller's assertions.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
            Thread.sleep(5);
        }
    }

    @Test
    public void anAlarmFiresOnceAndAnUnscheduledOneNever() throws Exception {
        final IEmxDispatcher dispatcher = EmxFactory.getInstance().createDispatcher(EmxFactory.EmxImpl.DEFAULT, "test", IEmxDispatcher.Params.create(false, true));
        final AtomicInteger fired = new AtomicInteger();
        final AtomicInteger cancelledFired = new AtomicInteger();
        // Each handler counts its calls and always returns false, because the incremented count is
        // never negative.
        final IEmxAlarmEvent alarm = EmxFactory.getInstance().createAlarmEvent(EmxFactory.EmxImpl.DEFAULT, (disp, ev) -> fired.incrementAndGet() < 0, 100);
        final IEmxAlarmEvent cancelled = EmxFactory.getInstance().createAlarmEvent(EmxFactory.EmxImpl.DEFAULT, (disp, ev) -> cancelledFired.incrementAndGet() < 0, 100);
        // A one-element array lets the lambdas set the flag. It is set by an action that runs on
        // the owner thread, where the completion checker reads it.
        final boolean[] done = new boolean[1];
        final EmxActionExecutor<Object, Object> executor = new EmxActionExecutor<Object, Object>();
        // posted before run() starts; run on the owner thread in order
        executor.invoke(dispatcher, (disp, arg) -> {
            disp.schedAlarmEv(alarm);
            disp.schedAlarmEv(cancelled);
            return null;
        }, null, 0);
        executor.invoke(dispatcher, (disp, arg) -> {
            disp.unschedAlarmEv(cancelled);
            return null;
        }, null, 0);
        // The owner thread claims the dispatcher, runs it until the flag is set, then closes it. A
        // failure is rethrown unchecked on that thread.
        final Thread owner = new Thread(() -> {
            dispatcher.setOwner(1);
            try {
                dispatcher.run(-1, new IEmxDispatcherRunCompletionChecker() {
                    public boolean isDone() {
                        return done[0];
                    }

                    public Object getCompletion() {
                        return null;
                    }
                });
                dispatcher.close(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        owner.start();
        waitFor(() -> fired.get() > 0);
        // long enough for a re-armed alarm to fire again
        Thread.sleep(250);
        // Setting the flag through the executor ends run on the owner thread, and join then waits
        // up to five seconds for the close.
        executor.invoke(dispatcher, (disp, arg) -> done[0] = true, null, 0);
        owner.join(5000);
        assertEquals(1, fired.get());
        assertEquals(0, cancelledFired.get());
    }
}
