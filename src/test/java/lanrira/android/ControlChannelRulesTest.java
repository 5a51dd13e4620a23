/*
 * Tests TcpConnect's control-channel reads on fixed byte streams, with no network. message builds
 * the 8-byte header with room for a zero-filled body, http puts an HTTP/1.0 status line and
 * headers in front, and reads chains the parts into one DataInputStream, so each test checks what
 * one receive call makes of a given stream.
 */
package lanrira.android;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The control channel's resource list and ping messages, one read per message. */
@RunWith(RobolectricTestRunner.class)
public class ControlChannelRulesTest {
	/**
	 * ByteBuffer writes big-endian: message(0x0100, 0, 4, 4) gives 01 00 01 00 00 01 00 04 and
	 * four zero bytes.
	 */
	static byte[] message(int type, int flags, int length, int extra) {
		return ByteBuffer.allocate(8 + extra).put((byte) 1).put((byte) 0).putShort((short) type).put((byte) flags).put((byte) 1).putShort((short) length).array();
	}

	static byte[] http(String status, byte[] body) {
		byte[] head = ("HTTP/1.0 " + status + "\r\nServer: gw\r\n\r\n").getBytes();
		byte[] all = Arrays.copyOf(head, head.length + body.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		return all;
	}

	/**
	 * SequenceInputStream reads the parts one after another, as a single stream.
	 */
	static DataInputStream reads(byte[]... parts) {
		InputStream[] streams = new InputStream[parts.length];
		for (int i = 0; i < parts.length; i++)
			streams[i] = new ByteArrayInputStream(parts[i]);
		return new DataInputStream(new SequenceInputStream(Collections.enumeration(Arrays.asList(streams))));
	}

	/**
	 * Built with the Robolectric application context, the user bob and a gateway text, without
	 * opening any connection.
	 */
	TcpConnect tcp = new TcpConnect(RuntimeEnvironment.getApplication(), "bob", "127.0.0.1:8443");

	@Test
	public void resourceListNeedsA200AndTheWholeMessage() {
		// putInt(8, ...) fills the 4-byte body just after the header.
		byte[] list = ByteBuffer.wrap(message(0x0100, 0, 4, 4)).putInt(8, 1025).array();
		assertTrue(tcp.receiveReslist(reads(http("200 OK", list)), null));
		assertEquals(0x0100, tcp.msg_type);
		assertEquals(4, tcp.msg_len);
		// The same list behind a 403 status, or cut to 9 bytes (header and one body byte), must be
		// refused.
		assertFalse(tcp.receiveReslist(reads(http("403 Forbidden", list)), null));
		assertFalse(tcp.receiveReslist(reads(http("200 OK", Arrays.copyOf(list, 9))), null));
	}

	@Test
	public void pingsSetTheTimingsSkipOtherMessagesAndAServerCloseEnds() throws Exception {
		// The 11-byte body is one byte and five shorts, written from offset 8 right after the
		// header.
		byte[] ping = ByteBuffer.wrap(message(0x0201, 0, 11, 11)).position(8).put((byte) 1).putShort((short) 10)
				.putShort((short) 7).putShort((short) 2).putShort((short) 300).putShort((short) 30).array();
		// A bodiless 0x0300 message is skipped, the ping sets the timings, and a 0x0201 carrying
		// the server_close flags ends the call with false and err_ret set to Error_info.
		assertFalse(tcp.receivePing(reads(message(0x0300, 0, 0, 0), ping, message(0x0201, tcp.server_close, 0, 0)), null));
		assertEquals(7, tcp.Interval);
		assertEquals(2, tcp.Threshold);
		assertEquals(300, tcp.IdleTimeout);
		assertEquals(30, tcp.ConnectTimeout);
		assertFalse(tcp.isRead);
		assertEquals(tcp.Error_info, tcp.err_ret);

		// a connection the server ends stops the wait at once
		long start = System.currentTimeMillis();
		// A stream that ends after a ping must stop the wait well within 5 seconds.
		assertFalse(tcp.receivePing(reads(ping), null));
		assertTrue(System.currentTimeMillis() - start < 5000);
		tcp.tcp_exit();
	}
}
