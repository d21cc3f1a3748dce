/*
 * Checks the network layer's framing. OrMessageWrapper packs a type, an id and a payload.
 * OrPrefixLengthEncapsulation prefixes the packed bytes with their length and splits a read buffer
 * back into whole messages, keeping a partial one for the next read. The tests also check
 * OrSocketUtils' timed reads on a loopback socket, and an OrCompression round trip.
 */
package com.vallerix.orutils;

import static org.junit.Assert.*;

import com.vallerix.orutils.ornetwork.OrMessageWrapper;
import com.vallerix.orutils.ornetwork.OrPrefixLengthEncapsulation;
import com.vallerix.orutils.ornetwork.OrSocketUtils;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

public class FramingTest {
    private static byte[] frame(OrMessageWrapper.MessageType type, int id, String text) {
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        byte[] wrapped = new OrMessageWrapper(type, (byte) 0, id, msg, msg.length).toByteArray();
        return OrPrefixLengthEncapsulation.encapsulate(wrapped, 0, wrapped.length);
    }

    @Test
    public void framesSplitAcrossReadsComeOutWhole() {
        byte[] a = frame(OrMessageWrapper.MessageType.Request, 7, "GETA");
        // A negative id checks that the sign survives packing and unpacking.
        byte[] b = frame(OrMessageWrapper.MessageType.Response, -3, "{\"status\":\"ok\"}");
        byte[] buffer = new byte[1000];
        Vector<byte[]> out = new Vector<>();
        // All of a and part of b arrive in the first read.
        System.arraycopy(a, 0, buffer, 0, a.length);
        // Only the first 5 bytes of b follow a, so b's frame cannot be complete yet.
        System.arraycopy(b, 0, buffer, a.length, 5);
        // Each whole message is added to out, and the count of leftover bytes is returned. The
        // next copy writes at offset left, so the leftover tail is expected at the start of the
        // buffer.
        int left = OrPrefixLengthEncapsulation.packetsToMessages(out, buffer, a.length + 5);
        assertEquals(5, left);
        assertEquals(1, out.size());
        // Each entry of out is parsed as a whole wrapper from offset 0, so it holds no length
        // prefix.
        OrMessageWrapper first = OrMessageWrapper.fromByteArray(out.get(0), 0, out.get(0).length);
        assertEquals(OrMessageWrapper.MessageType.Request, first.messageType);
        assertEquals(7, first.id);
        assertEquals("GETA", OrArrayUtils.byteArrayToUtf8String(first.data, first.len));
        // The rest of b arrives.
        System.arraycopy(b, 5, buffer, left, b.length - 5);
        // The 5 kept bytes plus the rest of b make b whole, so 0 bytes are left.
        left = OrPrefixLengthEncapsulation.packetsToMessages(out, buffer, left + b.length - 5);
        assertEquals(0, left);
        OrMessageWrapper second = OrMessageWrapper.fromByteArray(out.get(1), 0, out.get(1).length);
        assertEquals(OrMessageWrapper.MessageType.Response, second.messageType);
        assertEquals(-3, second.id);
        assertEquals("{\"status\":\"ok\"}", OrArrayUtils.byteArrayToUtf8String(second.data, second.len));
    }

    @Test
    public void shortAndOversizeInputs() {
        Vector<byte[]> out = new Vector<>();
        byte[] buffer = new byte[100];
        // Fewer bytes than a length prefix: nothing yet, all kept.
        buffer[0] = 9;
        // Three bytes are fewer than the four-byte length prefix, so nothing is consumed and 3 is
        // returned.
        assertEquals(3, OrPrefixLengthEncapsulation.packetsToMessages(out, buffer, 3));
        assertTrue(out.isEmpty());
        // A length that could never fit the buffer drops what was read.
        System.arraycopy(OrArrayUtils.intToByteArray(5000), 0, buffer, 0, 4);
        // A length of 5000 cannot fit the 100-byte buffer, so the 10 bytes read are dropped and 0
        // is returned.
        assertEquals(0, OrPrefixLengthEncapsulation.packetsToMessages(out, buffer, 10));
        assertTrue(out.isEmpty());
        // A body shorter than a wrapper header is no message.
        assertNull(OrMessageWrapper.fromByteArray(new byte[3], 0, 3));
    }

    @Test
    public void socketReadTimesOutThenSeesClose() throws Exception {
        // A null socket counts as not connected.
        assertFalse(OrSocketUtils.isSocketConnected(null));
        // A server on a free loopback port with a backlog of 1; the accepted socket is the peer
        // that writes to the client.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            byte[] buf = new byte[16];
            // With nothing sent, a 50 ms read times out and returns 0.
            assertEquals(0, OrSocketUtils.readFromSocket(client, buf, 0, 50));
            OutputStream os = peer.getOutputStream();
            os.write(new byte[] {1, 2, 3});
            os.flush();
            assertEquals(3, OrSocketUtils.readFromSocket(client, buf, 0, 1000));
            peer.close();
            // After the peer closes, the read returns -1; offset 3 keeps the three bytes already
            // read.
            assertEquals(-1, OrSocketUtils.readFromSocket(client, buf, 3, 1000));
        }
    }

    @Test
    public void compressionRoundTrip() {
        StringBuilder sb = new StringBuilder();
        // 200 repeats of a short JSON record make highly repetitive input, so the packed form must
        // be shorter.
        for (int i = 0; i < 200; i++) sb.append("{\"zone\":").append(i % 7).append(",\"name\":\"Light\"}");
        byte[] plain = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] packed = OrCompression.compress(plain);
        assertTrue(packed.length < plain.length);
        assertArrayEquals(plain, OrCompression.decompress(packed));
        // Bytes that are not valid compressed data make decompress return null, and compress
        // returns null for null input.
        assertNull(OrCompression.decompress(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, 0x0f, 1, 2}));
        assertNull(OrCompression.compress(null));
    }
}
