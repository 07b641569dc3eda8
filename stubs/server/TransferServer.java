// Stand-in for the game's hero transfer server, which cannot be had: keeps uploaded heroes by user id and password.
// Usage: java stubs/server/TransferServer.java [port]   (default 8765, the port that strings.txt names)
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TransferServer {
	// Answer codes: 0 done, 1 unknown id, 2 wrong password, 3 anything else.
	static final int DONE = 0, UNKNOWN_ID = 1, WRONG_PASSWORD = 2, FAILED = 3;

	static class Hero {
		byte[] password;
		// The length-prefixed fields of the first upload request (name, template, flags,
		// improvement points, experience), the three modifier blocks, and the filled inventory slots.
		byte[] fields = new byte[0], inventory = new byte[0];
		byte[][] modifiers = { { 0 }, { 0 }, { 0 } };
	}

	final Map<String, Hero> heroes = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		TransferServer transfer = new TransferServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", transfer::handle);
		server.start();
		System.out.println("transfer server on port " + port);
	}

	void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		try {
			String query = exchange.getRequestURI().getRawQuery();
			byte[] request = new byte[query.length() / 2];
			for (int i = 0; i < request.length; i++)
				request[i] = (byte) Integer.parseInt(query.substring(i * 2, i * 2 + 2), 16);
			synchronized (heroes) {
				answer = answer(request);
			}
		}
		catch (RuntimeException e) {
			answer = new byte[] { FAILED };
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(answer);
		}
	}

	static class Reader {
		final byte[] bytes;
		int at;

		Reader(byte[] bytes) {
			this.bytes = bytes;
		}

		int next() {
			return bytes[at++] & 0xFF;
		}

		byte[] take(int count) {
			at += count;
			return Arrays.copyOfRange(bytes, at - count, at);
		}

		byte[] field() {
			return take(next());
		}
	}

	byte[] answer(byte[] request) {
		Reader reader = new Reader(request);
		int type = reader.next();
		String id = new String(reader.field());
		Hero hero = heroes.get(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (type) {
		case 0: // the hero's first part; the first upload of an id registers it
			byte[] password = reader.field();
			if (hero == null)
				heroes.put(id, hero = new Hero());
			else if (!Arrays.equals(hero.password, password))
				return new byte[] { WRONG_PASSWORD };
			hero.password = password;
			reader.field(); // the protocol version
			int start = reader.at;
			for (int i = 0; i < 5; i++)
				reader.field();
			hero.fields = Arrays.copyOfRange(request, start, reader.at);
			return new byte[] { DONE };
		case 4:
		case 5:
		case 6: // modifier blocks: a byte count, then index and value pairs
			if (hero == null)
				return new byte[] { UNKNOWN_ID };
			int count = reader.next();
			out.write(count);
			out.write(reader.take(count), 0, count);
			hero.modifiers[type - 4] = out.toByteArray();
			return new byte[] { DONE };
		case 7: // the inventory: the count of filled slots, then all 20 slots
			if (hero == null)
				return new byte[] { UNKNOWN_ID };
			reader.next();
			for (byte slot : reader.take(20))
				if (slot >= 0)
					out.write(slot);
			hero.inventory = out.toByteArray();
			return new byte[] { DONE };
		case 1: // download
			if (hero == null)
				return new byte[] { UNKNOWN_ID };
			if (!Arrays.equals(hero.password, reader.field()))
				return new byte[] { WRONG_PASSWORD };
			if (hero.fields.length == 0)
				return new byte[] { FAILED };
			out.write(DONE);
			out.write(hero.fields, 0, hero.fields.length);
			for (byte[] block : hero.modifiers)
				out.write(block, 0, block.length);
			out.write(hero.inventory.length);
			out.write(hero.inventory, 0, hero.inventory.length);
			return out.toByteArray();
		default:
			return new byte[] { FAILED };
		}
	}
}
