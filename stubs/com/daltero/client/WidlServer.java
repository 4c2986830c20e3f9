package com.daltero.client;

import com.daltero.client.parse.Crypt;
import com.daltero.common.serverparse.Variable;
import com.daltero.utils.bytes.Bytes;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * A stand-in for the service server, which can't be had here. It speaks the wire format of
 * protocol.md through the project's SocketConnection and computes its replies from the inputs:
 * echo gives each input back, list splits each string on ',' and table splits each string into
 * rows on ';' and cells on ','. Any other service gets CT:0. Built with a Crypt, it decrypts string
 * values on arrival and encrypts string values and list/table elements in its replies.
 *
 * java -cp target/classes:target/test-classes com.daltero.client.WidlServer port [keynumber bits]
 */
public class WidlServer extends Thread implements Variable {
	private static final byte[] LINE = Bytes.append(BDELIMIT, "\n".getBytes());
	private static final byte[] HEADEND = "\n\n".getBytes();

	private ServerSocket m_server;
	private Crypt m_crypt;
	private int m_connections = 0;

	public WidlServer(int port, Crypt crypt) throws IOException {
		m_server = new ServerSocket(port);
		m_crypt = crypt;
		setDaemon(true);
	}
	public int getPort() {
		return m_server.getLocalPort();
	}
	/** The number of connections accepted so far. */
	public synchronized int getConnections() {
		return m_connections;
	}
	public void close() throws IOException {
		m_server.close();
	}
	public void run() {
		while (true) {
			final Socket s;
			try {
				s = m_server.accept();
			} catch (IOException e) {
				return;
			}
			synchronized (this) {
				m_connections++;
			}
			Thread t = new Thread(() -> serve(s));
			t.setDaemon(true);
			t.start();
		}
	}
	/** Answers requests on one connection until the peer closes it. */
	private void serve(Socket s) {
		try {
			SocketConnection con = new SocketConnection(s);
			try {
				while (true) con.writeByte(answer(con.readByte(4096)));
			} finally {
				con.close();
			}
		} catch (Exception e) {
			// the peer closed the connection or sent no framed request
		}
	}

	private byte[] answer(byte[] req) {
		int headEnd = indexOf(req, HEADEND, 0);
		String head = new String(req, 0, headEnd);
		String service = head.substring(head.indexOf("W:") + 2);
		if (!Arrays.asList("echo", "list", "table").contains(service))
			return Bytes.append(("CT:0\nCM:unknown service: " + service + "\n\n").getBytes(), LINE);

		byte[] items = new byte[0];
		int count = 0;
		int start = indexOf(req, LINE, headEnd) + LINE.length;
		for (int end; (end = indexOf(req, LINE, start)) != -1; start = end + LINE.length) {
			// The item ends before the "\n" that precedes the delimiter.
			byte[] item = Arrays.copyOfRange(req, start, end - 1);
			int valueAt = indexOf(item, HEADEND, 0);
			String[] lines = new String(item, 0, valueAt).split("\n");
			byte[] value = Arrays.copyOfRange(item, valueAt + 2, item.length);
			String node = "N:" + field(lines, "N:") + "\n";
			byte[] reply = null;
			if (lines[0].equals("T:F")) {
				if (service.equals("echo"))
					reply = Bytes.append(("T:F\n" + node + "FN:" + field(lines, "FN:") + "\n\n").getBytes(), value);
			} else {
				String text = new String(m_crypt == null ? value : m_crypt.DecCrypt(value));
				if (service.equals("echo")) {
					reply = Bytes.append(("T:T\n" + node + "A:0\n\n").getBytes(), encrypt(text));
				} else if (service.equals("list")) {
					reply = Bytes.append(("T:T\n" + node + "A:1\n\n").getBytes(), row(text));
				} else {
					reply = ("T:T\n" + node + "A:2\n\n").getBytes();
					for (String r : text.split(";", -1)) reply = Bytes.append(reply, row(r));
				}
			}
			if (reply != null) {
				items = Bytes.append(items, reply, Bytes.append("\n".getBytes(), LINE));
				count++;
			}
		}
		byte[] ok = ("CT:1\nCM:" + service + ": " + count + " items\n\n").getBytes();
		return Bytes.append(ok, LINE, items);
	}
	/** A list, or one table row: each cell after A001, the end marked with AA01. */
	private byte[] row(String text) {
		byte[] ret = new byte[0];
		for (String cell : text.split(",", -1)) ret = Bytes.append(ret, A001, encrypt(cell));
		return Bytes.append(ret, AA01);
	}
	private byte[] encrypt(String text) {
		return m_crypt == null ? text.getBytes() : m_crypt.EncCrypt(text.getBytes());
	}
	private static String field(String[] lines, String key) {
		for (String line : lines) {
			if (line.startsWith(key)) return line.substring(key.length());
		}
		return "";
	}
	private static int indexOf(byte[] b, byte[] part, int from) {
		for (int i = from; i <= b.length - part.length; i++) {
			int j = 0;
			while (j < part.length && b[i + j] == part[j]) j++;
			if (j == part.length) return i;
		}
		return -1;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1 && args.length != 3) {
			System.err.println("usage: WidlServer port [keynumber bits]");
			System.exit(2);
		}
		Crypt crypt = args.length == 3 ? new Crypt(Integer.parseInt(args[1]), Integer.parseInt(args[2])) : null;
		WidlServer server = new WidlServer(Integer.parseInt(args[0]), crypt);
		System.out.println("[WidlServer] listening on port " + server.getPort() + (crypt == null ? "" : ", crypt on"));
		server.run();
	}
}
