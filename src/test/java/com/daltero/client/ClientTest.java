/*
 * Exercises Client end to end against WidlServer threads on local ports: one shared server started
 * before the tests, plus extra servers where a test needs its own connection count or a Crypt. The
 * tests assert on the reply's condition, message, cells, sizes and files, and on the exception
 * messages of failed connections and requests.
 */
package com.daltero.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daltero.client.parse.Crypt;
import com.daltero.common.exception.SocksException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTest {
	/**
	 * Shared by every test in the class; started once and never closed.
	 */
	private static WidlServer s_server;

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Port 0 lets the system pick a free port, and WidlServer marks itself a daemon thread, so it
	 * needs no stop at the end of the run.
	 */
	static WidlServer start(Crypt crypt) throws IOException {
		WidlServer server = new WidlServer(0, crypt);
		server.start();
		return server;
	}

	@BeforeClass
	public static void startServer() throws IOException {
		s_server = start(null);
	}

	private Client client() {
		return new Client("127.0.0.1", s_server.getPort());
	}

	@Test
	public void echoesStringsWithWholeMessage() throws Exception {
		Client c = client();
		c.getConnection("echo");
		c.setInput("first", "hello");
		c.setInput("second", "world 2");
		c.Request();
		assertTrue(c.getCondition());
		assertEquals("echo: 2 items", c.getMessage());
		assertEquals("hello", c.getString("first", 0, 0));
		// The name is asked for in upper case, so lookups are expected to ignore case.
		assertEquals("world 2", c.getString("SECOND", 0, 0));
	}

	@Test
	public void connectsToAnotherServerAndFromALocalAddress() throws Exception {
		WidlServer other = start(null);
		Client c = client();
		c.getConnection("127.0.0.1", other.getPort(), "echo");
		c.setInput("a", "one");
		c.Request();
		assertEquals("one", c.getString("a", 0, 0));

		c.getConnection("127.0.0.1", other.getPort(), InetAddress.getByName("127.0.0.1"), 0, "echo");
		c.setInput("a", "two");
		c.Request();
		assertEquals("two", c.getString("a", 0, 0));
		// Two accepted connections: the getConnection call with a local address opened a new
		// socket instead of reusing the first.
		assertEquals(2, other.getConnections());
		other.close();
	}

	@Test
	public void connectsOverAnIpVersion() throws Exception {
		// Version 4 asks for an IPv4 address of localhost; 5 is neither 4 nor 6, so construction
		// is expected to throw the SocksException whose prefix is checked below.
		Client c = new Client("localhost", s_server.getPort(), 4);
		c.getConnection("echo");
		c.setInput("a", "v4");
		c.Request();
		assertEquals("v4", c.getString("a", 0, 0));
		try {
			new Client("localhost", s_server.getPort(), 5);
			fail();
		} catch (SocksException e) {
			assertTrue(e.getMessage().startsWith("[소켓오류]"));
		}
	}

	@Test
	public void readsListsAndTables() throws Exception {
		Client c = client();
		c.getConnection("list");
		// Split on ',' with limit -1 this gives three cells with an empty middle one, which is
		// expected to read back as a single space.
		c.setInput("l", "a,,c");
		c.Request();
		assertEquals(1, c.getMaxRow("l"));
		assertEquals(3, c.getMaxCol("l"));
		assertEquals(" ", c.getString("l", 0, 1));
		assertEquals("c", c.getString("l", 0, 2));

		c.getConnection("table");
		// Rows "a,b" and "c," give two rows of two cells, the last one empty, so row 1, column 1
		// reads as a space.
		c.setInput("t", "a,b;c,");
		c.Request();
		assertEquals(2, c.getMaxRow("t"));
		assertEquals(2, c.getMaxCol("t"));
		assertEquals("b", c.getString("t", 0, 1));
		assertEquals("c", c.getString("t", 1, 0));
		assertEquals(" ", c.getString("t", 1, 1));
		// A name absent from the reply gives zero rows and an empty string, not an error.
		assertEquals(0, c.getMaxRow("missing"));
		assertEquals("", c.getString("missing", 0, 0));
	}

	@Test
	public void sendsAndSavesFiles() throws Exception {
		// The two newlines and the pair 0xA0 0x01, the A001 list mark, check that file content
		// passes through the framing unchanged.
		byte[] bytes = { 0, 1, 10, 10, (byte) 0xA0, 1, 'z' };
		File in = m_tmp.newFile("in.bin");
		Files.write(in.toPath(), bytes);
		Client c = client();
		c.getConnection("echo");
		c.setInput("f", in.getPath(), true);
		c.setInput("g", "g.txt", "gee".getBytes());
		// With false a missing file is passed over without error and never reaches the reply; with
		// true it raises IOException at setInput.
		c.setInput("skipped", "/no/such/file", false);
		c.setInput("bad", "../x", "x".getBytes());
		try {
			c.setInput("missing", new File(m_tmp.getRoot(), "none").getPath(), true);
			fail();
		} catch (IOException e) {
		}
		c.Request();
		assertArrayEquals(bytes, c.getFile("f"));
		assertEquals("in.bin", c.getFileName("f"));
		assertEquals(0, c.getMaxRow("skipped"));

		File out = m_tmp.newFolder("out");
		// savefile writes under the name that came back with the file; saveAsFile takes the name
		// given.
		c.savefile("f", out.getPath());
		assertArrayEquals(bytes, Files.readAllBytes(new File(out, "in.bin").toPath()));
		c.saveAsFile("g", out.getPath(), "copy.txt");
		assertArrayEquals("gee".getBytes(), Files.readAllBytes(new File(out, "copy.txt").toPath()));
		// Saving under "../x" would land outside out, so the test expects IOException and no file
		// x in the parent folder.
		try {
			c.savefile("bad", out.getPath());
			fail();
		} catch (IOException e) {
		}
		assertFalse(new File(m_tmp.getRoot(), "x").exists());
	}

	@Test
	public void reportsAnUnknownService() throws Exception {
		Client c = client();
		c.getConnection("nosuch");
		c.Request();
		assertFalse(c.getCondition());
		assertEquals("unknown service: nosuch", c.getMessage());
	}

	@Test
	public void failsOnTimeOutAndOnAClosedPort() throws Exception {
		ServerSocket silent = new ServerSocket(0);
		Client c = new Client("127.0.0.1", silent.getLocalPort());
		c.getConnection("echo");
		// The silent server accepts but never answers, so a wait of 1 must end in the time-out
		// exception.
		c.setRecvTimeIntaval(1);
		try {
			c.Request();
			fail();
		} catch (SocksException e) {
			assertTrue(e.getMessage().contains("Client Time Out"));
		}
		Socket peer = silent.accept();
		peer.setSoTimeout(5000);
		while (peer.getInputStream().read() != -1);

		c.getConnection("echo");
		peer = silent.accept();
		// A short reply followed by end of stream is expected to fail with the prefix checked
		// below.
		peer.getOutputStream().write("100CT1".getBytes());
		peer.shutdownOutput();
		try {
			c.Request();
			fail();
		} catch (SocksException e) {
			assertTrue(e.getMessage().startsWith("[접속오류]"));
		}
		silent.close();
		try {
			// With the listening socket closed, getConnection itself fails.
			c.getConnection("echo");
			fail();
		} catch (SocksException e) {
			assertTrue(e.getMessage().contains("서버 접속 오류"));
		}
	}

	@Test
	public void encryptsValuesBothWays() throws Exception {
		// The server and the client must use the same key number and key size.
		WidlServer secret = start(new Crypt(77, 256));
		Client c = new Client("127.0.0.1", secret.getPort());
		c.setCryptEnable(true);
		c.setCryptKeyNumber(77);
		c.setCryptR(256);
		c.getConnection("echo");
		c.setInput("s", "a string of more than sixteen bytes");
		c.Request();
		assertEquals("a string of more than sixteen bytes", c.getString("s", 0, 0));

		// The stand-in can split this only after it has decrypted it.
		c.getConnection("list");
		c.setInput("l", "alpha,beta,gamma,delta");
		c.Request();
		// WidlServer encrypts each cell on its own, so reading delta needs the client to decrypt
		// per cell.
		assertEquals(4, c.getMaxCol("l"));
		assertEquals("delta", c.getString("l", 0, 3));
		secret.close();
	}
}
