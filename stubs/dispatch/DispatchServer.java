// Stand-in, not the product: part of the stand-in dispatch server (the maker's server can't be had).
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * Stand-in, not the product: a plain stand-in for the maker's dispatch server, which can't be had.
 * It lets the app's own code connect, log in and get data; it knows nothing of the real server.
 *
 * TCP: frames as {@link Frame} describes. A login frame (type 0, or 40) is checked against
 * accounts.txt ("login:password" lines). A good one is answered with the frames of the data
 * file's [settings] section, a ResultMessage (type 70: tag 0 status 0, tag 1 text) and the frames
 * of its [login] section; a wrong one with the frames of its [refused] section and a ResultMessage
 * of status 1. After login, every [on TYPE] or [on TYPE TAG=ITEM] section whose type (and field
 * value) a received frame matches is sent back; a type-33 frame (an MMS part) is acknowledged
 * with type 18, an order journal (type 50, or the login's records) with type 2. Other sections
 * are sent only when a test calls {@link #pushSection}. A single 0xFF from the client ends its
 * session; other stray bytes are skipped.
 *
 * HTTP on the port announced in the settings (key 70): /driverapi/photo and
 * /driverapi/photoinspection_photo store the posted file in the store folder;
 * /driverapi/load_photo returns the stored driver photo; /driverapi/position (the tracker the
 * settings name, key 40) answers with the last position the client sent (type 46) as JSON.
 *
 * Data file lines: "[section]", "frame TYPE", "TAG ITEM ..." (see Frame), "use SECTION" (send
 * that section's frames here), "#" comments. "$http" and "$login" are replaced with the HTTP port
 * and the session's login when a frame is sent; in an [on ...] section's frames "$inN" is the
 * int32 in tag N of the frame answered. A variable with no value gives 0.
 *
 * Timing uses java.util.concurrent only: under Robolectric, System.currentTimeMillis in
 * instrumented code follows the paused test clock.
 */
public final class DispatchServer {
	public static final int DEFAULT_PORT = 25000;

	/** One HTTP request the server got; file is null for load_photo and position. */
	public static final class Upload {
		public final String path;
		public final Map<String, String> query;
		public final File file;

		Upload(String path, Map<String, String> query, File file) {
			this.path = path;
			this.query = query;
			this.file = file;
		}

		@Override
		public String toString() {
			return path + " " + query + (file == null ? "" : " -> " + file.getName() + " (" + file.length() + " bytes)");
		}
	}

	static final class Rule {
		final int type;
		final int tag;
		final byte[] value;
		final String section;

		Rule(int type, int tag, byte[] value, String section) {
			this.type = type;
			this.tag = tag;
			this.value = value;
			this.section = section;
		}

		boolean matches(Frame f) {
			if (f.type != type)
				return false;
			if (value == null)
				return true;
			for (byte[] v : f.all(tag))
				if (java.util.Arrays.equals(v, value))
					return true;
			return false;
		}
	}

	final class Session implements Runnable {
		final Socket socket;
		final OutputStream out;
		volatile String login;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				while (true) {
					int first = in.read();
					if (first < 0)
						break;
					if (first == 0xFF) {
						log("client closed (0xFF)");
						break;
					}
					if (first != 0x2A && first != 0x2B) {
						log(String.format("skipped byte %02x", first));
						continue;
					}
					int header = first == 0x2A ? 5 : 7;
					byte[] head = new byte[header];
					head[0] = (byte) first;
					readFully(in, head, 1, header - 1);
					long total = first == 0x2A ? Frame.read(head, 1, 2) : Frame.read(head, 1, 4) & 0xFFFFFFFFL;
					if (total < header || total > 64 * 1024 * 1024) {
						log("bad frame length " + total + ", closing");
						break;
					}
					byte[] data = new byte[(int) total];
					System.arraycopy(head, 0, data, 0, header);
					readFully(in, data, header, data.length - header);
					Frame frame = Frame.decode(data);
					log("<- " + frame);
					lock.lock();
					try {
						received.add(frame);
						changed.signalAll();
					} finally {
						lock.unlock();
					}
					handle(this, frame);
				}
			} catch (IOException e) {
				log("session ended: " + e);
			} finally {
				sessions.remove(this);
				closeQuietly(socket);
			}
		}

		void send(List<Frame> frames) throws IOException {
			synchronized (out) {
				for (Frame f : frames) {
					out.write(f.encode());
					log("-> " + f);
				}
				out.flush();
			}
		}

		Map<String, String> vars() {
			Map<String, String> vars = new HashMap<>();
			vars.put("http", String.valueOf(httpPort()));
			vars.put("login", login == null ? "" : login);
			return vars;
		}
	}

	final ServerSocket serverSocket;
	final HttpServer http;
	final ExecutorService httpThreads;
	final File storeDir;
	final Map<String, String> accounts = new HashMap<>();
	final Map<String, List<String>> sections = new LinkedHashMap<>();
	final List<Rule> rules = new ArrayList<>();
	final List<Session> sessions = new CopyOnWriteArrayList<>();
	final ReentrantLock lock = new ReentrantLock();
	final Condition changed = lock.newCondition();
	final List<Frame> received = new ArrayList<>();
	final List<Upload> uploads = new ArrayList<>();
	int uploadsToFail;
	final AtomicInteger journalAcksToDrop = new AtomicInteger();
	volatile String photoReply = "OK\n$file";

	/** Loopback, files from stubs/dispatch (or -Ddispatch.dir), HTTP on a free port, a temp store folder. */
	public static DispatchServer start(int port) throws IOException {
		return start(port, 0, defaultDir(), null);
	}

	/**
	 * dir holds accounts.txt and data.txt; storeDir null makes a temp folder. Port 0 picks a free
	 * port.
	 */
	public static DispatchServer start(int port, int httpPort, File dir, File storeDir) throws IOException {
		return new DispatchServer(port, httpPort, dir, storeDir);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : port + 1;
		File store = new File(args.length > 2 ? args[2] : "target/dispatch-store");
		DispatchServer server = start(port, httpPort, defaultDir(), store);
		log("listening on 127.0.0.1:" + server.port() + ", HTTP on " + server.httpPort() + ", store " + store.getAbsolutePath());
		new CountDownLatch(1).await();
	}

	static File defaultDir() {
		return new File(System.getProperty("dispatch.dir", "stubs/dispatch"));
	}

	DispatchServer(int port, int httpPort, File dir, File storeDir) throws IOException {
		loadAccounts(new File(dir, "accounts.txt"));
		loadData(new File(dir, "data.txt"));
		this.storeDir = storeDir != null ? storeDir : Files.createTempDirectory("dispatch-store").toFile();
		this.storeDir.mkdirs();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		serverSocket = new ServerSocket(port, 50, loopback);
		httpThreads = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "dispatch-http");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.setExecutor(httpThreads);
		http.createContext("/driverapi/", exchange -> {
			try {
				serveHttp(exchange);
			} catch (IOException | RuntimeException e) {
				log("HTTP error: " + e);
			} finally {
				exchange.close();
			}
		});
		http.start();
		Thread acceptor = new Thread(this::acceptLoop, "dispatch-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** Closes the listening sockets and every client connection. */
	public void stop() {
		closeQuietly(serverSocket);
		disconnectClients();
		http.stop(0);
		httpThreads.shutdownNow();
	}

	/** Drops every client connection, as a lost link would; the server keeps listening. */
	public void disconnectClients() {
		for (Session s : sessions)
			closeQuietly(s.socket);
	}

	/** Every frame received so far, oldest first. */
	public List<Frame> received() {
		lock.lock();
		try {
			return new ArrayList<>(received);
		} finally {
			lock.unlock();
		}
	}

	public void clearReceived() {
		lock.lock();
		try {
			received.clear();
		} finally {
			lock.unlock();
		}
	}

	/** The first received frame of this type, waiting up to timeoutMs for it; null if none came. */
	public Frame awaitFrame(int type, long timeoutMs) throws InterruptedException {
		return await(f -> f.type == type, timeoutMs);
	}

	public Frame await(Predicate<Frame> test, long timeoutMs) throws InterruptedException {
		return waitFor(() -> {
			for (Frame f : received)
				if (test.test(f))
					return f;
			return null;
		}, timeoutMs);
	}

	/** The first HTTP request to this path (e.g. "/driverapi/photo"), waiting up to timeoutMs. */
	public Upload awaitUpload(String path, long timeoutMs) throws InterruptedException {
		return waitFor(() -> {
			for (Upload u : uploads)
				if (u.path.equals(path))
					return u;
			return null;
		}, timeoutMs);
	}

	public List<Upload> uploads() {
		lock.lock();
		try {
			return new ArrayList<>(uploads);
		} finally {
			lock.unlock();
		}
	}

	/** Sends the frame to every logged-in client; returns how many got it. */
	public int push(Frame frame) throws IOException {
		int n = 0;
		for (Session s : sessions)
			if (s.login != null) {
				s.send(List.of(frame));
				n++;
			}
		return n;
	}

	/** Sends a data-file section to every logged-in client; returns how many got it. */
	public int pushSection(String name) throws IOException {
		if (!sections.containsKey(name))
			throw new IllegalArgumentException("no section [" + name + "]");
		int n = 0;
		for (Session s : sessions)
			if (s.login != null) {
				s.send(frames(name, s.vars(), 0));
				n++;
			}
		return n;
	}

	/** The reply to /driverapi/photo; "$file" is the stored file's name. Default "OK\n$file". */
	public void setPhotoReply(String reply) {
		photoReply = reply;
	}

	/** The next n uploads (POST) get their connection closed with no reply. */
	public void failNextUploads(int n) {
		lock.lock();
		try {
			uploadsToFail = n;
		} finally {
			lock.unlock();
		}
	}

	/** The next n order journals (type 50 or a login's) get no confirmation, as if it were lost. */
	public void dropJournalAcks(int n) {
		journalAcksToDrop.set(n);
	}

	interface Lookup<T> {
		T find();
	}

	<T> T waitFor(Lookup<T> lookup, long timeoutMs) throws InterruptedException {
		long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
		lock.lock();
		try {
			while (true) {
				T found = lookup.find();
				if (found != null || nanos <= 0)
					return found;
				nanos = changed.awaitNanos(nanos);
			}
		} finally {
			lock.unlock();
		}
	}

	void acceptLoop() {
		int n = 0;
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Session session = new Session(socket);
				sessions.add(session);
				log("client connected from " + socket.getRemoteSocketAddress());
				Thread t = new Thread(session, "dispatch-session-" + (++n));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					log("accept failed: " + e);
			}
		}
	}

	void handle(Session s, Frame f) throws IOException {
		if (f.type == 0 || f.type == 40) {
			String login = f.text(0);
			String password = f.text(1);
			if (login != null && password != null && password.equals(accounts.get(login))) {
				s.login = login;
				List<Frame> reply = new ArrayList<>(frames("settings", s.vars(), 0));
				reply.add(new Frame(70).addByte(0, 0).addText(1, ""));
				reply.addAll(frames("login", s.vars(), 0));
				s.send(reply);
				// The login carries the order journal's unconfirmed steps too (tag 14 records).
				confirmJournal(s, f.all(14));
			} else {
				log("login refused: " + login);
				List<Frame> reply = new ArrayList<>(frames("refused", s.vars(), 0));
				reply.add(new Frame(70).addByte(0, 1).addText(1, "Wrong login or password"));
				s.send(reply);
			}
			return;
		}
		if (s.login == null)
			return;
		if (f.type == 33)
			// An MMS part is acknowledged with type 18: tag 1 its message id (tag 0), tag 2 its
			// number in the message (tag 7).
			s.send(List.of(new Frame(18).addInt(1, f.intValue(0)).addInt(2, f.intValue(7))));
		if (f.type == 50)
			confirmJournal(s, f.all(0));
		Map<String, String> vars = s.vars();
		// "$inN": the int32 in the frame's tag N, such as the order the client names.
		for (Frame.Field field : f.fields)
			if (field.value.length == 4)
				vars.put("in" + field.tag, String.valueOf(Frame.read(field.value, 0, 4)));
		for (Rule r : rules)
			if (r.matches(f))
				s.send(frames(r.section, vars, 0));
	}

	/**
	 * An order journal (type 50 steps in tag 0; the login's records in tag 14, each starting with
	 * its step) is confirmed with type 2, tag 0 its last step; a lost confirmation
	 * (dropJournalAcks) is not sent.
	 */
	void confirmJournal(Session s, List<byte[]> records) throws IOException {
		if (!records.isEmpty() && journalAcksToDrop.getAndUpdate(n -> Math.max(0, n - 1)) == 0)
			s.send(List.of(new Frame(2).addByte(0, records.get(records.size() - 1)[0])));
	}

	/** The frames of a section, with "use" lines expanded and variables replaced. */
	List<Frame> frames(String name, Map<String, String> vars, int depth) {
		List<String> lines = sections.get(name);
		if (lines == null)
			return List.of();
		if (depth > 10)
			throw new IllegalArgumentException("[" + name + "]: use nested too deep");
		List<Frame> frames = new ArrayList<>();
		StringBuilder block = new StringBuilder();
		for (String line : lines) {
			List<String> tokens = Frame.tokens(line);
			if (!tokens.isEmpty() && tokens.get(0).equals("use")) {
				frames.addAll(Frame.parseAll(block.toString(), vars));
				block.setLength(0);
				frames.addAll(frames(tokens.get(1), vars, depth + 1));
			} else {
				block.append(line).append('\n');
			}
		}
		frames.addAll(Frame.parseAll(block.toString(), vars));
		return frames;
	}

	void loadAccounts(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			int colon = line.indexOf(':');
			if (line.isEmpty() || line.startsWith("#") || colon < 0)
				continue;
			accounts.put(line.substring(0, colon), line.substring(colon + 1));
		}
	}

	void loadData(File file) throws IOException {
		List<String> current = null;
		int number = 0;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			number++;
			String trimmed = line.trim();
			if (trimmed.startsWith("[") && trimmed.indexOf(']') > 0) {
				String name = trimmed.substring(1, trimmed.indexOf(']')).trim();
				if (sections.containsKey(name))
					throw new IllegalArgumentException(file + ":" + number + ": section [" + name + "] twice");
				current = new ArrayList<>();
				sections.put(name, current);
				if (name.startsWith("on "))
					rules.add(rule(name, file + ":" + number));
			} else if (!Frame.tokens(line).isEmpty()) {
				if (current == null)
					throw new IllegalArgumentException(file + ":" + number + ": line before any [section]");
				current.add(line);
			}
		}
		Map<String, String> vars = Map.of("http", "0", "login", "x");
		for (String name : sections.keySet()) {
			try {
				frames(name, vars, 0);
			} catch (RuntimeException e) {
				throw new IllegalArgumentException(file + ": [" + name + "]: " + e.getMessage(), e);
			}
		}
	}

	static Rule rule(String name, String where) {
		List<String> tokens = Frame.tokens(name);
		try {
			int type = Integer.parseInt(tokens.get(1));
			if (tokens.size() == 2)
				return new Rule(type, -1, null, name);
			String cond = tokens.get(2);
			int eq = cond.indexOf('=');
			return new Rule(type, Integer.parseInt(cond.substring(0, eq)), Frame.item(cond.substring(eq + 1)), name);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException(where + ": expected [on TYPE] or [on TYPE TAG=ITEM]", e);
		}
	}

	void serveHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		boolean post = exchange.getRequestMethod().equalsIgnoreCase("POST");
		log("HTTP " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
		if (post) {
			lock.lock();
			try {
				if (uploadsToFail > 0) {
					uploadsToFail--;
					log("HTTP upload dropped on purpose");
					return;
				}
			} finally {
				lock.unlock();
			}
		}
		switch (path) {
		case "/driverapi/photo": {
			File file = store("photo_" + safe(query.get("guid")) + ".jpg", body);
			record(new Upload(path, query, file));
			reply(exchange, 200, photoReply.replace("$file", file.getName()).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
			break;
		}
		case "/driverapi/photoinspection_photo": {
			File file = store("inspection_" + safe(query.get("inspection")) + "_" + safe(query.get("snapshot")) + ".jpg", body);
			record(new Upload(path, query, file));
			reply(exchange, 200, ("OK\n" + file.getName()).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
			break;
		}
		case "/driverapi/load_photo": {
			File file = new File(storeDir, "photo_" + safe(query.get("guid")) + ".jpg");
			record(new Upload(path, query, null));
			if (file.exists())
				reply(exchange, 200, Files.readAllBytes(file.toPath()), "image/jpeg");
			else
				reply(exchange, 404, new byte[0], "image/jpeg");
			break;
		}
		case "/driverapi/position": {
			record(new Upload(path, query, null));
			Frame fix = null;
			for (Frame f : received())
				if (f.type == 46)
					fix = f;
			String json = fix == null ? "{\"invalid\": true}"
					: "{\"latitude\": \"" + fix.doubleValue(1) + "\", \"longitude\": \"" + fix.doubleValue(2) + "\", \"invalid\": false}";
			reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
			break;
		}
		default:
			reply(exchange, 404, new byte[0], "text/plain");
		}
	}

	File store(String name, byte[] body) throws IOException {
		File file = new File(storeDir, name);
		Files.write(file.toPath(), body);
		return file;
	}

	void record(Upload upload) {
		log("HTTP got " + upload);
		lock.lock();
		try {
			uploads.add(upload);
			changed.signalAll();
		} finally {
			lock.unlock();
		}
	}

	static void reply(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		return map;
	}

	static String safe(String s) {
		return s == null ? "" : s.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0)
				throw new EOFException("frame cut off");
			off += n;
			len -= n;
		}
	}

	static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	static void log(String message) {
		System.out.println("[dispatch] " + message);
	}
}
