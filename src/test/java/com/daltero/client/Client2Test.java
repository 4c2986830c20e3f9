/*
 * Drives Client2's pooled requests against a local WidlServer, or against a raw ServerSocket peer,
 * and checks the pool through the server's count of accepted connections and through threads that
 * block on a full pool. A limit set through a throwaway Client2 or through
 * SocketPoolManager.getInstance() is expected to hold for the Client2 instances built afterwards.
 */
package com.daltero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daltero.common.exception.SocksException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class Client2Test {
	/**
	 * Each call builds a fresh Client2 and passes host and port to Request, so any reuse the
	 * server sees must come from the pool, not from the instance.
	 */
	private static Client2 echo(int port, String value) throws Exception {
		Client2 c = new Client2();
		c.getConnection("echo");
		c.setInput("v", value);
		c.Request("127.0.0.1", port);
		return c;
	}

	@Test
	public void reusesThePooledConnection() throws Exception {
		WidlServer server = ClientTest.start(null);
		assertEquals("one", echo(server.getPort(), "one").getString("v", 0, 0));
		assertEquals("two", echo(server.getPort(), "two").getString("v", 0, 0));
		// Two requests but one accepted connection: the second echo must have got the socket the
		// first one gave back.
		assertEquals(1, server.getConnections());
	}

	@Test(timeout = 20000)
	public void servesTwoThreadsWithOneConnection() throws Exception {
		// This instance only sets the limit to 1; the echo calls below build their own.
		new Client2().setMaxConnect(1);
		final WidlServer server = ClientTest.start(null);
		final String[] got = new String[2];
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final int n = i;
			threads[i] = new Thread(() -> {
				try {
					got[n] = echo(server.getPort(), "thread " + n).getString("v", 0, 0);
				} catch (Exception e) {
				}
			});
			threads[i].start();
		}
		for (Thread t : threads) t.join();
		assertEquals("thread 0", got[0]);
		assertEquals("thread 1", got[1]);
		// With a limit of one, both threads finishing on a single accepted connection means one
		// waited for the other's socket.
		assertEquals(1, server.getConnections());
	}

	@Test(timeout = 20000)
	public void dropsAnAgedSocketWithoutGivingBackAnotherSlot() throws Exception {
		WidlServer server = ClientTest.start(null);
		// The port in the name keeps this pool entry apart from the ones other tests use.
		final String name = "aged" + server.getPort();
		final SocketPoolManager mgr = SocketPoolManager.getInstance();
		mgr.setMaxConnect(1);
		mgr.setSoTimeOut(0);
		mgr.freeSocket(name, mgr.getSocket(name, "127.0.0.1", server.getPort()));
		mgr.setSoTimeOut(50);
		Thread.sleep(10);
		ClientSocket held = mgr.getSocket(name, "127.0.0.1", server.getPort());
		Thread second = new Thread(() -> mgr.getSocket(name, "127.0.0.1", server.getPort()));
		second.start();
		second.join(500);
		// After 500 ms the second getSocket is still waiting: replacing the aged socket did not
		// hand out a second slot.
		assertTrue(second.isAlive());
		// Giving back the held socket is what lets the waiting thread finish.
		mgr.freeSocket(name, held);
		second.join();
		mgr.release(name);
	}

	@Test(timeout = 20000)
	public void closesTheSocketOfAFailedRequest() throws Exception {
		final ServerSocket fake = new ServerSocket(0);
		final boolean[] closed = new boolean[1];
		Thread peer = new Thread(() -> {
			try (Socket s = fake.accept()) {
				// This reply is not a framed answer, so the request fails; the peer then reads
				// until end of stream, which it only sees once the client closes its socket.
				s.getOutputStream().write("no length".getBytes());
				s.setSoTimeout(5000);
				while (s.getInputStream().read() != -1);
				closed[0] = true;
			} catch (IOException e) {
			}
		});
		peer.start();
		try {
			echo(fake.getLocalPort(), "x");
			fail();
		} catch (SocksException e) {
		}
		peer.join();
		assertTrue(closed[0]);
	}

	@Test(timeout = 20000)
	public void failedRequestGivesItsSlotBack() throws Exception {
		new Client2().setMaxConnect(1);
		ServerSocket free = new ServerSocket(0);
		// The port comes from a ServerSocket closed at once, so the first echo finds nothing
		// listening; the later success under a limit of 1 shows the failed attempt did not keep
		// the slot.
		int port = free.getLocalPort();
		free.close();
		try {
			echo(port, "nobody");
			fail();
		} catch (Exception e) {
		}
		WidlServer server = new WidlServer(port, null);
		server.start();
		assertTrue(echo(port, "served").getCondition());
	}
}
