/*
 * Tests the UDP link's streams on loopback. Each link binds a port the OS chooses, and a link
 * given an inbound queue adds to it each session the other side opens. The tests cover bulk data
 * both ways with both sides writing first, in-order delivery through a relay that drops and
 * reorders packets, abandon carrying its reason to the other side, punching from both sides at
 * once, and datagrams not meant for the link going to the raw handler. Everything created goes
 * through keep so closeAll closes it after each test, and @Timeout fails any test still running
 * after 20 seconds.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class CampfyreUdpLinkTest {

    /**
     * Links and sockets to close after each test, in the order they were made.
     */
    private final List<AutoCloseable> toClose = new ArrayList<>();

    @AfterEach
    void closeAll() throws Exception {
        // Closes in creation order; an exception from one close skips the rest.
        for (AutoCloseable c : toClose) c.close();
    }

    /**
     * Returns its argument so creating and registering fit in one expression.
     */
    private <T extends AutoCloseable> T keep(T c) {
        toClose.add(c);
        return c;
    }

    private CampfyreUdpLink link(BlockingQueue<CampfyreUdpLink.Session> inbound) throws IOException {
        // Port 0 lets the OS choose; localPort() reports what it chose.
        CampfyreUdpLink link = keep(new CampfyreUdpLink(0));
        // A null queue means this link does not collect inbound sessions.
        if (inbound != null) link.setInboundHandler(inbound::add);
        return link;
    }

    private static InetSocketAddress loopback(int port) {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    private static byte[] random(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void streamCarriesSeveralMiBBothWaysWhileBothWriteBeforeReading() throws Exception {
        BlockingQueue<CampfyreUdpLink.Session> inbound = new LinkedBlockingQueue<>();
        CampfyreUdpLink a = link(null), b = link(inbound);
        CampfyreUdpLink.Session sa = a.openStream(loopback(b.localPort()), 2_000);
        assertNotNull(sa);
        // b's handler queued the session that a opened; its remote address must be a's port on
        // loopback.
        CampfyreUdpLink.Session sb = inbound.poll(2, TimeUnit.SECONDS);
        assertEquals(loopback(a.localPort()), sb.remoteAddress());
        // 3 << 20 is 3 MiB in each direction.
        byte[] one = random(3 << 20, 1), two = random(3 << 20, 2);
        // Each side writes its whole 3 MiB on its own thread before reading anything, so if
        // neither could write without the other reading, both would block and the 15 s gets would
        // fail.
        Future<byte[]> atA = async(() -> writeThenRead(sa, one, two.length));
        Future<byte[]> atB = async(() -> writeThenRead(sb, two, one.length));
        assertArrayEquals(two, atA.get(15, TimeUnit.SECONDS));
        assertArrayEquals(one, atB.get(15, TimeUnit.SECONDS));
    }

    private static byte[] writeThenRead(CampfyreUdpLink.Session s, byte[] data, int expect)
            throws IOException {
        s.getOutputStream().write(data);
        // readNBytes blocks until exactly expect bytes arrive or the stream ends.
        return s.getInputStream().readNBytes(expect);
    }

    private static <T> Future<T> async(Callable<T> job) {
        FutureTask<T> task = new FutureTask<>(job);
        Thread t = new Thread(task);
        // A daemon thread, so a stuck job does not keep the JVM alive once the test has timed out.
        t.setDaemon(true);
        t.start();
        return task;
    }

    @Test
    void lossyReorderingRelayStillDeliversEveryByteInOrderThenTheEnd() throws Exception {
        BlockingQueue<CampfyreUdpLink.Session> inbound = new LinkedBlockingQueue<>();
        CampfyreUdpLink a = link(null), b = link(inbound);
        // The relay socket sits between a and b, and a opens its stream to the relay's port, not
        // to b's.
        DatagramSocket relay = keep(new DatagramSocket(0, InetAddress.getLoopbackAddress()));
        InetSocketAddress toA = loopback(a.localPort()), toB = loopback(b.localPort());
        // The pump runs until closeAll closes the relay socket, which ends receive with an
        // IOException.
        Thread pump = new Thread(() -> relay(relay, toA, toB));
        pump.setDaemon(true);
        pump.start();

        CampfyreUdpLink.Session sa = a.openStream(loopback(relay.getLocalPort()), 5_000);
        assertNotNull(sa);
        CampfyreUdpLink.Session sb = inbound.poll(5, TimeUnit.SECONDS);
        assertNotNull(sb);
        byte[] data = random(300_000, 3);
        OutputStream out = sa.getOutputStream();
        // 7,000-byte pieces: 300,000 bytes make 42 full pieces and a last one of 6,000.
        for (int off = 0; off < data.length; off += 7_000) {
            out.write(data, off, Math.min(7_000, data.length - off));
        }
        // Closing a's session is what lets b's readAllBytes come to an end.
        sa.close();
        assertArrayEquals(data, sb.getInputStream().readAllBytes()); // ends with -1 after the last byte
    }

    /** Forwards between A and B, dropping one packet in five and holding another one in five back
     *  until the next has gone. */
    private static void relay(DatagramSocket relay, InetSocketAddress a, InetSocketAddress b) {
        // A fixed seed makes the drops and delays the same on every run.
        Random random = new Random(4);
        DatagramPacket late = null;
        try {
            while (true) {
                // A new buffer for each packet, so a held-back packet keeps its own data.
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                relay.receive(p);
                // Packets from b go to a; anything else is taken to come from a and goes to b.
                p.setSocketAddress(p.getSocketAddress().equals(b) ? a : b);
                int roll = random.nextInt(5);
                // Roll 0: the packet is dropped.
                if (roll == 0) continue;
                // Roll 1 with nothing held: the packet is held back; roll 1 while another is held
                // is sent like any other.
                if (roll == 1 && late == null) {
                    late = p;
                    continue;
                }
                relay.send(p);
                // A held packet goes out right after the next one, so the two arrive swapped.
                if (late != null) relay.send(late);
                late = null;
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    @Test
    void abandonReachesTheOtherSidesReadsAndWritesWithTheReason() throws Exception {
        BlockingQueue<CampfyreUdpLink.Session> inbound = new LinkedBlockingQueue<>();
        CampfyreUdpLink a = link(null), b = link(inbound);
        CampfyreUdpLink.Session sa = a.openStream(loopback(b.localPort()), 2_000);
        CampfyreUdpLink.Session sb = inbound.poll(2, TimeUnit.SECONDS);
        // One byte through first shows the stream is working before it is abandoned.
        sa.getOutputStream().write(1);
        assertEquals(1, sb.getInputStream().read());
        // The reason text must reach b and appear in both the read failure and the write failure.
        sa.abandon("bad hello");
        IOException e = assertThrows(IOException.class, () -> sb.getInputStream().read());
        assertTrue(e.getMessage().contains("bad hello"), e.getMessage());
        e = assertThrows(IOException.class, () -> sb.getOutputStream().write(2));
        assertTrue(e.getMessage().contains("bad hello"), e.getMessage());
    }

    @Test
    void punchingAtOnceGivesEachSideAWorkingStream() throws Exception {
        // Both links echo any session they claim, so either side may end up serving.
        CampfyreUdpLink a = keep(new CampfyreUdpLink(0)), b = keep(new CampfyreUdpLink(0));
        a.setInboundHandler(CampfyreUdpLinkTest::echo);
        b.setInboundHandler(CampfyreUdpLinkTest::echo);
        // Both punch at the same time on their own threads, each toward the other's port.
        Future<CampfyreUdpLink.Session> fromA = async(() -> a.punchTo("127.0.0.1", b.localPort(), 3_000));
        Future<CampfyreUdpLink.Session> fromB = async(() -> b.punchTo("127.0.0.1", a.localPort(), 3_000));
        int pinged = 0;
        for (Future<CampfyreUdpLink.Session> f : List.of(fromA, fromB)) {
            CampfyreUdpLink.Session s = f.get(5, TimeUnit.SECONDS);
            assertNotNull(s);
            // A stream the other side opened first is the echo handler's; the other side pings it.
            if (!s.claimForService()) continue;
            s.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
            assertEquals("ping", new String(s.getInputStream().readNBytes(4), StandardCharsets.UTF_8));
            s.close();
            pinged++;
        }
        // At least one side must have claimed its session and had its ping echoed back.
        assertTrue(pinged >= 1);

        // Nobody answers at this port: the punch gives up.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With nothing answering, punchTo returns null instead of a session.
            assertNull(a.punchTo("127.0.0.1", silent.getLocalPort(), 600));
        }
    }

    private static void echo(CampfyreUdpLink.Session s) {
        // When claimForService returns false, this handler leaves the session alone.
        if (!s.claimForService()) return;
        try {
            // Echoes until the input ends; finally then closes the session.
            s.getInputStream().transferTo(s.getOutputStream());
        } catch (IOException ignored) {
            // the test fails on the pinging side
        } finally {
            s.close();
        }
    }

    @Test
    void datagramsThatAreNotTheLinksOwnGoToTheRawHandlerAndRawSendsGoOut() throws Exception {
        CampfyreUdpLink a = link(null);
        BlockingQueue<String> raw = new LinkedBlockingQueue<>();
        a.setRawHandler((data, off, len, from) ->
                raw.add(new String(data, off, len, StandardCharsets.UTF_8)));
        DatagramSocket node = keep(new DatagramSocket(0, InetAddress.getLoopbackAddress()));
        byte[] query = "d1:y1:qe".getBytes(StandardCharsets.UTF_8);
        // Sent from a plain socket, not from another link, so a passes it to the raw handler.
        node.send(new DatagramPacket(query, query.length, loopback(a.localPort())));
        assertEquals("d1:y1:qe", raw.poll(2, TimeUnit.SECONDS));

        // sendRaw must go out from a's own port, which the last assertion checks.
        a.sendRaw("d1:y1:re".getBytes(StandardCharsets.UTF_8), loopback(node.getLocalPort()));
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        // The timeout makes a missing reply fail after 2 s instead of waiting for @Timeout.
        node.setSoTimeout(2_000);
        node.receive(p);
        assertEquals("d1:y1:re", new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
        assertEquals(a.localPort(), p.getPort());
    }
}
