/*
 * Queues requests, sends each one over an HttpConnection or over a raw socket with a hand-built
 * HTTP/1.1 head, and passes the decoded reply to the request's handler. submit adds a SyncRequest
 * to pendingRequests and wakes the send worker. sendLoop serializes the head of the queue and
 * calls transact, which calls exchange. exchange resolves the target through resolveRequestUrl and
 * resolveCached, then dispatches to httpExchange or socketExchange. The response worker mostly
 * acts as a watchdog that replaces a send worker stuck for over 90 seconds. Up to two cookie
 * records are loaded at construction. useCookieSession selects one per request, response headers
 * refresh it, and saveCookies writes it back when marked dirty.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * Owns the single outgoing request queue, the two worker threads that drain it, and the cookie
 * store persisted in the "HTTPCOOKIES" record store. Only one instance exists; getInstance rebinds
 * its slots.
 */
public final class ConnectionManager {
	/**
	 * Static, so it is shared by every caller. It is true until start runs and is set back to true
	 * by clear, and submit silently drops requests while it is true.
	 */
	public static boolean paused = true;
	/**
	 * Runs responseLoop (task type 1). It is null whenever the manager is stopped.
	 */
	private WaitableTask responseWorker;
	/**
	 * Runs sendLoop (task type 2). It is replaced by restartStaleSendWorker when stalled and
	 * recreated by submit when null.
	 */
	private WaitableTask sendWorker;
	/**
	 * Served first-in first-out, except that submit puts requests with priority above zero at the
	 * front. Inserts and removals hold lock; sendLoop reads the head without it.
	 */
	private Vector pendingRequests;
	public SlotPool slots;
	private Vector responseQueue;
	/**
	 * 0 means stopped and 1 means started. start and clear are the only writers.
	 */
	private short state;
	/**
	 * Guards structural changes to pendingRequests made by submit and removeRequest.
	 */
	private Object lock;
	/**
	 * Mode and resolved URL of the previous resolve. resolveRequestUrl compares them with the next
	 * request to decide whether to close the current socket first.
	 */
	private short connectionMode;
	private String lastUrl;
	/**
	 * Socket and streams used only by the socket modes 1 and 2. httpExchange keeps its own local
	 * connection.
	 */
	private Connection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Candidate targets for mode 2. buildUrl picks one per newly cached key.
	 */
	private static final String[] gatewayHosts;
	/**
	 * Encodes encoding-3 request bodies in exchange. It must be assigned before such a request is
	 * sent, or the call dereferences null.
	 */
	public static TokenCodec codec;
	private static ConnectionManager instance;
	/**
	 * Request currently being sent. sendLoop compares it with the queue head to tell whether its
	 * cached packet still belongs to that head.
	 */
	public SyncRequest currentRequest;
	/**
	 * Caches keyed by "mode:url". They hold the resolved connection string and the parsed host
	 * parts of each target.
	 */
	private static Hashtable resolvedUrls;
	private static Hashtable resolvedParts;
	private static String cookieStoreName;
	private boolean cookiesDirty;
	/**
	 * Names of the stored cookie records, at most two. It is static, and it can become null if the
	 * key-list record is missing, which registerCookie handles by reloading.
	 */
	private static String[] cookieKeys;
	/**
	 * One flat array per key, arranged in pairs. An even entry holds a URL prefix, and the
	 * following odd entry holds "<receive millis>;<header value>".
	 */
	private String[][] cookieValues;
	/**
	 * Markers that cookieStillValid searches for inside the stored data to locate the cookie name
	 * and its max-age number.
	 */
	private String[] cookieNameTags;
	private String[] cookieMaxAgeTags;
	/**
	 * When true for a cookie, updating it marks the store dirty so that saveCookies persists it.
	 */
	private boolean[] cookieFlags;
	/**
	 * Number of header fields (name tag, max-age tag, flag) that precede the value pairs in each
	 * stored record.
	 */
	private short cookieHeaderOffset;
	/**
	 * Selection for the current request. activeCookies is the chosen value array,
	 * activeCookieIndex is its key index, and activeCookieSlot is the odd index of the data entry
	 * matching the request host, or -1 when none matches.
	 */
	private String[] activeCookies;
	private String activeCookieName;
	private short activeCookieIndex;
	private int activeCookieSlot;
	static {
		// Built once when the class loads.
		gatewayHosts = StringUtil.split(
				"socket://10.128.1.69:80;" +
						"socket://203.0.113.10:80;" +
						"socket://10.128.1.69:80;" +
						"socket://10.128.1.69:80");
		resolvedUrls = new Hashtable();
		resolvedParts = new Hashtable();
		// Name of the record that lists the cookie keys. Each key then names its own record.
		cookieStoreName = "COOKF";
	}

	private ConnectionManager(final SlotPool slots) {
		cookieValues = null;
		activeCookies = null;
		activeCookieName = null;
		activeCookieIndex = -1;
		state = 0;
		currentRequest = null;
		// Must be set before loadCookies runs, because loadCookies uses it to split each record.
		cookieHeaderOffset = 3;
		lock = new Object();
		this.slots = slots;
		pendingRequests = new Vector(1, 1);
		responseQueue = new Vector(2, 2);
		// Runs last so that the fields above exist before the cookie arrays are filled.
		loadCookies();
	}

	/**
	 * A later call keeps the existing queue and workers but replaces the slots used by clear().
	 */
	public static synchronized ConnectionManager getInstance(final SlotPool slots) {
		// Synchronized creation guarantees a single instance. A later call only swaps the slot
		// pool.
		if (ConnectionManager.instance != null) {
			ConnectionManager.instance.slots = slots;
		} else {
			ConnectionManager.instance = new ConnectionManager(slots);
		}
		return ConnectionManager.instance;
	}

	private void loadCookies() {
		// Arrays are sized for two cookies, and any stored keys beyond the second are ignored.
		cookieValues = new String[2][];
		cookieNameTags = new String[2];
		cookieMaxAgeTags = new String[2];
		cookieFlags = new boolean[2];
		ConnectionManager.cookieKeys = new String[0];
		final KeyedRecordStore rs = new KeyedRecordStore("HTTPCOOKIES", 2048, 2048, false, "<RECORD_STORE_KEY>");
		ConnectionManager.cookieKeys = rs.readRecord(cookieStoreName);
		// For example, three stored keys give a count of 2, and a missing key list gives 0.
		final int count = (ConnectionManager.cookieKeys == null) ? 0 : Math.min(ConnectionManager.cookieKeys.length, 2);
		for (int i = 0; i < count; ++i) {
			final String[] data = rs.readRecord(ConnectionManager.cookieKeys[i]);
			// Record layout is [nameTag, maxAgeTag, "T" or "F", values...]. A record of 7 strings
			// therefore yields 4 values, that is, two prefix/data pairs.
			cookieValues[i] = new String[data.length - cookieHeaderOffset];
			cookieNameTags[i] = data[0];
			cookieMaxAgeTags[i] = data[1];
			cookieFlags[i] = data[2].equals("T");
			System.arraycopy(data, cookieHeaderOffset, cookieValues[i], 0, cookieValues[i].length);
		}
		rs.close();
	}

	private void saveCookies() {
		// The dirty flag is cleared before writing, so a second call writes nothing until a cookie
		// changes again.
		if (cookiesDirty) {
			cookiesDirty = false;
			final KeyedRecordStore rs = new KeyedRecordStore("HTTPCOOKIES", 2048, 2048, true, "<RECORD_STORE_KEY>");
			rs.writeRecord(cookieStoreName, ConnectionManager.cookieKeys);
			for (int i = 0; i < ConnectionManager.cookieKeys.length; ++i) {
				// The three header fields are written with writeRecord and the pairs with
				// writeValues under the same key. loadCookies reads that key back expecting the
				// header fields first.
				rs.writeRecord(ConnectionManager.cookieKeys[i], new String[] { cookieNameTags[i], cookieMaxAgeTags[i],
						(cookieFlags[i] ? "T" : "F") });
				rs.writeValues(ConnectionManager.cookieKeys[i], cookieValues[i]);
			}
			rs.close();
		}
	}

	/**
	 * Requires activeCookieIndex to be a valid index. It copies that cookie's flag, so updating a
	 * cookie whose flag is false also clears any earlier dirty mark.
	 */
	private void updateCookieDirty() {
		if (cookieFlags[activeCookieIndex]) {
			cookiesDirty = true;
		} else {
			cookiesDirty = false;
		}
	}

	public final boolean start() {
		// Repeated calls are harmless while started. Only missing workers are created, and each
		// creation waits 100 ms in startWorker.
		if (state == 1) {
			return true;
		}
		paused = false;
		if (responseWorker == null) {
			responseWorker = startWorker(1);
		}
		if (sendWorker == null) {
			sendWorker = startWorker(2);
		}
		state = 1;
		return true;
	}

	public final void reset() {
		clear(false);
	}

	/**
	 * Unless onShutdown is true, nothing happens while the slots are busy. In that case the
	 * queue, the workers and the socket are all left untouched.
	 */
	public final void clear(final boolean onShutdown) {
		// With onShutdown true everything is torn down even mid-request. Signalled workers are
		// dropped without being joined, and cookies are saved before the socket is closed.
		if (onShutdown || slots.isIdle()) {
			responseQueue.removeAllElements();
			pendingRequests.removeAllElements();
			paused = true;
			if (responseWorker != null) {
				responseWorker.signal();
				responseWorker = null;
			}
			if (sendWorker != null) {
				sendWorker.signal();
				sendWorker = null;
			}
			saveCookies();
			closeSilently();
			state = 0;
		}
	}

	/**
	 * The priority argument selects which loop runs, not the thread priority, which is always the
	 * minimum. Any exception ends the worker thread silently.
	 */
	private WaitableTask startWorker(final int priority) {
		final WaitableTask t = new WaitableTask(priority) {
			@Override
			public final void run() {
				try {
					if (priority == 1) {
						ConnectionManager.this.responseLoop(this);
					} else if (priority == 2) {
						ConnectionManager.this.sendLoop(this);
					}
				} catch (Exception e) {
				}
			}
		};
		final Thread th = new Thread(t);
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
		try {
			// A short pause that gives the new thread a chance to begin before the caller
			// continues.
			Thread.sleep(100L);
		} catch (InterruptedException ex) {
		}
		return t;
	}

	private void sendLoop(final WaitableTask task) {
		// The serialized packet survives loop passes, so a retried request resends the same bytes
		// without serializing again.
		byte[] packet = null;
		while (!task.signaled) {
			SyncRequest message = null;
			int errorCode = -1;
			try {
				if (!pendingRequests.isEmpty()) {
					// Each attempt, including retries, waits 200 ms first.
					Thread.sleep(200L);
					// The head changes when a priority request was inserted or the previous one
					// was removed, and the packet must then be rebuilt for the new head.
					if (currentRequest != pendingRequests.firstElement()) {
						message = (SyncRequest) pendingRequests.firstElement();
						packet = null;
						currentRequest = message;
					} else {
						message = currentRequest;
					}
					// Timestamp that restartStaleSendWorker checks. It is reset to 0 when the
					// worker goes idle, so an idle worker is never treated as stalled.
					task.lastRun = System.currentTimeMillis();
					if (packet == null) {
						try {
							packet = TextFormatter.toBytes(message.parts, message.encoding);
						} catch (Throwable t) {
							packet = null;
							// Out of memory gets one retry after freeing images. A second failure
							// reports 2010 to the handler and leaves packet null, so the request
							// then fails below with 2004. Any other serialization failure goes
							// straight to 2004.
							if (t instanceof OutOfMemoryError) {
								StringUtil.clearImages();
								try {
									packet = TextFormatter.toBytes(message.parts, message.encoding);
								} catch (Throwable e) {
									message.handler.onResponse(2010, "", null, message.context, message);
									packet = null;
								}
							}
						}
					}
					if (packet == null) {
						errorCode = 2004;
						throw new IllegalArgumentException(
								"Unsupported transaction, empty send message");
					}
					boolean error = false;
					Object responseLine = null;
					try {
						// Only encoding 3 is actually transmitted. Other encodings leave
						// responseLine null and complete at once with a null response.
						if (message.encoding == 3) {
							responseLine = transact(packet, message, message.cookieEnabled && message.cookieName != null);
						}
					} catch (Throwable t) {
						// Classification works as follows. An IOException whose text contains
						// "HTTP" gives 200202 plus the request's errorCode, so an errorCode of "5"
						// yields 200207. A SecurityException gives 2008. Exhausted retries give
						// 2009. Any nonzero code is thrown at once, so a non-200 reply from
						// transact is never retried.
						int tempErrorCode = 0;
						if (t instanceof OutOfMemoryError) {
							throw t;
						}
						error = true;
						// After the worker is signalled the error is swallowed and the request
						// stays queued for the replacement worker.
						if (task.signaled) {
						} else {
							if (t instanceof IOException) {
								if (t.toString().indexOf("HTTP") > -1) {
									tempErrorCode = 200202 + Integer.parseInt(message.errorCode);
								}
							} else if (t instanceof SecurityException) {
								tempErrorCode = 2008;
							}
							final boolean okRetry = allowRetry(message);
							if (!okRetry) {
								errorCode = 2009;
								tempErrorCode = 2009;
							}
							if (tempErrorCode != 0) {
								errorCode = tempErrorCode;
								throw t;
							}
							// Reaching here with retries left means error stays true. The request
							// remains at the head and the next pass resends the cached packet.
							if (!okRetry) {
								errorCode = 2003;
								throw t;
							}
						}
					}
					if (!error && !task.signaled) {
						System.currentTimeMillis();
						Property response = null;
						// A non-empty reply becomes a Property. An empty reply still completes the
						// request, but with a null response.
						if ((responseLine instanceof String && responseLine != null && ((String) responseLine).length() > 0)
								|| (responseLine instanceof byte[] && responseLine != null && ((byte[]) responseLine).length > 0)) {
							if (responseLine instanceof String) {
								response = Property.create((String) responseLine, message.parts);
							} else if (responseLine instanceof byte[]) {
								response = Property.empty();
							}
						}
						System.gc();
						// 80 is the progress value reported once the reply has been received.
						if (message.statusListener != null) {
							message.statusListener.updateStatusText(null, 80, null, message.context);
						}
						currentRequest = message;
						if (message.handler != null) {
							message.handler.onResponse(0, "", response, message.context,
									message);
						}
						System.gc();
						// The request is removed only after its handler returns, so the handler
						// still sees it as current and queued.
						currentRequest = null;
						removeRequest(message);
					}
				} else {
					message = null;
					packet = null;
				}
			} catch (Throwable t) {
				// Errors from anywhere in the pass end here. The request is removed and the
				// handler is told the code recorded above, or 2009 when none was set.
				currentRequest = null;
				if (t instanceof OutOfMemoryError) {
					errorCode = 2010;
				}
				// This recomputes the HTTP error code for any IOException, overriding an earlier
				// value such as 2009.
				if (t instanceof IOException) {
					errorCode = 200202 + Integer.parseInt(message.errorCode);
				}
				if (message != null) {
					removeRequest(message);
					if (message.handler != null) {
						try {
							message.handler.onResponse(
									(errorCode != -1) ? errorCode : 2009, "", null,
									message.context, message);
						} catch (Exception e) {
						}
					}
				}
			}
			if (!task.signaled) {
				// When the queue is empty the worker blocks in pause(0) until submit wakes it.
				task.lastRun = 0;
				if (!task.signaled && pendingRequests.isEmpty()) {
					task.pause(0);
				}
			}
		}
	}

	/**
	 * Each pass discards the head of responseQueue, runs the watchdog check, and then sleeps. The
	 * condition guarding the pause makes the wait 10 seconds, so stalls are noticed roughly every
	 * 10 seconds unless the task is woken.
	 */
	private void responseLoop(final WaitableTask task) {
		while (!task.signaled) {
			try {
				if (!responseQueue.isEmpty()) {
					final Property response = (Property) responseQueue.firstElement();
					responseQueue.removeElement(response);
				}
				if (!task.signaled) {
					restartStaleSendWorker();
				}
				if (!task.signaled && responseQueue.isEmpty()) {
					task.pause(responseQueue.isEmpty() ? 10000 : 200);
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Increments the request's counter when a retry is granted. With retries starting at 0, a
	 * request is sent at most four times: the first attempt plus three retries.
	 */
	private static boolean allowRetry(final SyncRequest message) {
		final boolean retry = message.retries < maxRetries();
		if (retry) {
			message.retries++;
		}
		return retry;
	}

	private static final int maxRetries() {
		return 3;
	}

	/**
	 * If one request has been in flight for more than 90 seconds, that request (not the head of the
	 * queue, which a priority request may have taken) is failed with 2001 and the send worker is
	 * replaced. The old thread is only signalled, not joined.
	 */
	private void restartStaleSendWorker() {
		final long currentTime = System.currentTimeMillis();
		// lastRun of 0 means idle. For example, a send that started 95,000 ms ago exceeds the
		// 90,000 ms limit and triggers the restart.
		if (sendWorker != null && sendWorker.lastRun != 0L && currentTime - sendWorker.lastRun > 90000L) {
			failRequest(currentRequest);
			if (sendWorker != null) {
				sendWorker.signal();
			}
			sendWorker = startWorker(2);
		}
	}

	/**
	 * Reports timeout code 2001. The handler's exceptions are ignored so that the watchdog loop
	 * keeps running.
	 */
	private void failRequest(final SyncRequest message) {
		currentRequest = null;
		removeRequest(message);
		if (message.handler != null) {
			try {
				message.handler.onResponse(2001, "", null, message.context, message);
			} catch (Exception ex) {
			}
		}
	}

	private final void removeRequest(final SyncRequest message) {
		synchronized (lock) {
			pendingRequests.removeElement(message);
		}
	}

	public final void submit(final SyncRequest request,
			final boolean allowSuspendedState) {
		if (request != null) {
			// Passing true restarts a stopped manager. Otherwise, once paused, the request is
			// dropped with no callback to its handler.
			if (allowSuspendedState) {
				start();
			}
			if (paused) {
				return;
			}
			synchronized (lock) {
				// Inserting at index 0 changes the queue head, which makes sendLoop rebuild its
				// packet for the new request.
				if (request.priority > 0) {
					pendingRequests.insertElementAt(request, 0);
				} else {
					pendingRequests.addElement(request);
				}
			}
			if (sendWorker == null) {
				sendWorker = startWorker(2);
			} else {
				sendWorker.wake();
			}
			// 15 is the progress value for a request that has been queued.
			if (request.statusListener != null) {
				request.statusListener.updateStatusText(null, 15, null,
						request.context);
			}
		}
	}

	private synchronized void openConnection(final String target) throws Exception {
		try {
			// The cast means this path accepts only targets that open as sockets, such as those
			// built for modes 1 and 2.
			final SocketConnection socket = (SocketConnection) Connector.open(target, Connector.READ_WRITE, true);
			connection = socket;
			outputStream = socket.openOutputStream();
			inputStream = socket.openInputStream();
		} catch (IOException ex) {
			// Releases any stream opened before the failure so that the fields do not keep a
			// half-open socket.
			closeConnection();
			throw ex;
		}
	}

	private synchronized void closeConnection() throws IOException {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			// The fields are cleared even when a close throws, so the next open starts from a
			// clean state.
			connection = null;
			inputStream = null;
			outputStream = null;
		}
	}

	/**
	 * ret is filled by the exchange. Index 0 holds the Integer status, 1 the Location header, 2 a
	 * Boolean set when the connection is finished, and 3 the content encoding.
	 */
	private String transact(final byte[] bytes, final SyncRequest message, final boolean useCookie) throws Throwable {
		final Object[] ret = new Object[4];
		final byte[] responseBytes = exchange(bytes, message, useCookie, ret);
		if (responseBytes == null) {
			// The HTTP path reads no body for a status other than 200: the request failed.
			throw new IOException("HTTP status " + ret[0]);
		}
		String s = null;
		// The reply is decoded with TokenCodec when the reported encoding is the custom
		// compression token. socketExchange defaults to that token when the reply names no
		// encoding.
		if (message.encoding == 3 && "x-ozmail-compress".equals(ret[3])) {
			s = TokenCodec.decode(responseBytes);
		} else {
			s = StringUtil.fromBytes(responseBytes, 0, responseBytes.length);
		}
		if (message.statusListener != null) {
			// 60 is the progress value once the body has been decoded.
			message.statusListener.updateStatusText(null, 60, null, message.context);
		}
		return s;
	}

	private byte[] exchange(byte[] requestBody, final SyncRequest message, final boolean useCookie, final Object[] ret) throws Throwable {
		boolean retry = false;
		byte[] responseData = null;
		// One pass, plus one more if a 303 reply is followed.
		int passes = 1;
		String connectionTarget = message.url;
		// Selects the cookie record before the validity check below, which depends on
		// activeCookies.
		useCookieSession(message);
		// A missing or expired cookie sets retry, which switches message.mode through nextMode
		// before the first pass and also prevents following a 303.
		if (useCookie && !cookieStillValid(connectionTarget)) {
			retry = true;
		}
		while (passes > 0) {
			--passes;
			if (retry) {
				message.mode = message.nextMode(true);
			}
			final String[] parts = new String[3];
			try {
				final String resolved = resolveRequestUrl(message, connectionTarget, parts);
				// Modes 1 and 2 keep the original URL, because the socket is already open and the
				// URL becomes the request-line target. Modes 0 and 4 connect to the resolved
				// string when it is non-empty.
				switch (message.mode) {
				case 1:
				case 2:
					break;
				default:
					if (!StringUtil.isEmpty(resolved)) {
						connectionTarget = resolved;
						break;
					}
					break;
				}
			} catch (SecurityException ex) {
				throw ex;
			} catch (Exception ex) {
				throw ex;
			}
			byte[] body = requestBody;
			message.setHeader("Content-Type", message.contentType);
			// The serialized body is turned back into a String and re-encoded by the codec, using
			// the platform default charset.
			if (requestBody != null && message.encoding == 3) {
				final String req = new String(requestBody);
				body = ConnectionManager.codec.encode(req, 0);
			}
			// After a redirect requestBody is null, so the follow-up request is a GET.
			final String method = (body == null) ? "GET" : "POST";
			try {
				switch (message.mode) {
				// Mode 99 sends nothing and leaves responseData null.
				case 99:
					break;
				default: {
					throw new RuntimeException("Unsupported connection mode");
				}
				case 0:
				case 4: {
					responseData = httpExchange(body, method, connectionTarget, message, ret);
					break;
				}
				case 1:
				case 2: {
					final byte[] preamble = buildRequestHead((body == null) ? 0 : body.length, method, connectionTarget,
							parts, message);
					byte[] packet = preamble;
					if (body != null) {
						packet = new byte[preamble.length + body.length];
						System.arraycopy(preamble, 0, packet, 0, preamble.length);
						System.arraycopy(body, 0, packet, preamble.length,
								body.length);
					}
					responseData = socketExchange(packet, message, ret);
					break;
				}
				}
			} catch (Throwable error) {
				// Closes the socket on any failure so that the next request does not reuse a
				// broken stream.
				closeIfOpen();
				throw error;
			}
			int status = -1;
			if (ret[0] != null) {
				status = (int) ret[0];
			}
			// The connection is closed after every pass, including before a redirect pass.
			closeIfOpen();
			if (activeCookieSlot != -1 && activeCookieName.equals("ozdata")) {
				if (useCookie && (message.encoding == 3 || message.encoding == 4)) {
					// a 303 redirect is followed once, as a GET on the same host
					if (status == HttpConnection.HTTP_SEE_OTHER && !retry) {
						final String redirect = (String) ret[1];
						if (!retry && !StringUtil.isEmpty(redirect)) {
							final String[] url = new String[3];
							StringUtil.parseInto(redirect, url);
							++passes;
							retry = true;
							// The new target combines the first two host parts of this request
							// with the third part parsed from the Location value.
							connectionTarget = new StringBuffer().append(parts[0]).append(parts[1]).append(url[2]).toString();
							requestBody = null;
							continue;
						}
					}
				}
			}
		}
		return responseData;
	}

	private byte[] buildRequestHead(final int contentLength, final String method, final String uri, final String[] hostParts, final SyncRequest message) {
		String path;
		// Modes 1 and 6 put only the path on the request line. Any other mode puts the whole URI
		// there, as a proxy expects.
		if (message.mode == 1 || message.mode == 6) {
			path = hostParts[2];
		} else {
			path = uri;
		}
		final StringBuffer header = new StringBuffer(new StringBuffer().append(
				method).append(" ").append(path).append(" HTTP/1.1\r\n")
				.append("Host: ").append(hostParts[1]).append("\r\n")
				.append("User-Agent: \"").append("Profile").append("/")
				.append("MIDP-2.0").append(" ").append("Configuration")
				.append("/").append("CLDC-1.0").append("\"\r\n")
				.append("Accept: ").append(message.contentType).append("\r\n")
				.toString());
		// POST adds a length and language, plus compression headers for encoding 3. A GET with
		// encoding 3 only advertises that it accepts the compressed encoding.
		if ("POST".equals(method)) {
			final StringBuffer encodingTokens = new StringBuffer();
			if (message.encoding == 3) {
				encodingTokens.append("Content-Encoding: ")
						.append("x-ozmail-compress").append("\r\n");
				encodingTokens.append("Accept-Encoding: ").append("x-ozmail-compress");
				encodingTokens.append(";v=").append("1.0").append("\r\n");
			}
			header.append("Content-Language: en-US\r\n").append(encodingTokens)
					.append("Content-Length: ").append(contentLength).append("\r\n");
		} else if ("GET".equals(method) && message.encoding == 3) {
			header.append("Accept-Encoding: ").append("x-ozmail-compress");
			header.append(";v=").append("1.0").append("\r\n");
		}
		String cookie;
		int endIndex;
		// The stored data is "<millis>;<value>", and the header carries only the part after the
		// first semicolon, so "12345;k=v" sends "k=v".
		if (activeCookieSlot != -1 && !StringUtil.isEmpty(cookie = activeCookies[activeCookieSlot])
				&& activeCookieName.equals("ozdata") && (endIndex = cookie.indexOf(';')) > 0
				&& !StringUtil.isEmpty(activeCookieName)) {
			// The header name is the cookie name with its first letter upper-cased, so "abc"
			// becomes "Abc".
			final StringBuffer cookieHeaderName = new StringBuffer(activeCookieName.substring(0, 1)
					.toUpperCase());
			cookieHeaderName.append(activeCookieName.substring(1, activeCookieName.length()));
			cookieHeaderName.append(": ");
			header.append(cookieHeaderName).append(cookie.substring(endIndex + 1)).append("\r\n");
		}
		// Extra headers follow in Hashtable enumeration order, which is unspecified.
		if (message.headers != null) {
			final Enumeration e = message.headers.keys();
			while (e.hasMoreElements()) {
				final String name = (String) e.nextElement();
				final String value = (String) message.headers.get(name);
				header.append(name).append(": ").append(value).append("\r\n");
			}
		}
		// The empty line ends the head. The body, if any, is appended by exchange.
		header.append("\r\n");
		return header.toString().getBytes();
	}

	private boolean hasUrlChanged(final String connectionString) {
		return lastUrl != null && !lastUrl.equals(connectionString);
	}

	private String resolveRequestUrl(final SyncRequest message,
			final String connectionTarget, final String[] hostParts) throws Exception {
		final short mode = message.mode;
		// Parses the target into hostParts, either freshly or from the cache.
		final String connectionString = resolveCached(connectionTarget, mode, hostParts);
		// A different resolved URL closes the socket and lets errors propagate. A mode change
		// alone closes it quietly.
		if (hasUrlChanged(connectionString)) {
			closeConnection();
		} else if (mode != connectionMode) {
			closeIfOpen();
		}
		connectionMode = mode;
		lastUrl = connectionString;
		// Picks the cookie data entry for this host, or -1.
		activeCookieSlot = findCookieSlot(connectionTarget);
		switch (connectionMode) {
		case 0:
		case 4: {
			return connectionString;
		}
		case 1:
		case 2: {
			// Socket modes open the connection here and return null, so the caller keeps its
			// original target.
			openConnection(connectionString);
			return null;
		}
		default: {
			throw new IllegalArgumentException("Unsupported connection mode");
		}
		}
	}

	private int findCookieSlot(final String address) {
		final String[] requestParts = new String[3];
		StringUtil.parseInto(address, requestParts);
		// The port is stripped from the request host before comparing.
		int colon = requestParts[1].indexOf(":");
		String domain = requestParts[1];
		if (colon > -1) {
			domain = domain.substring(0, colon);
		}
		if (activeCookies == null) {
			return -1;
		}
		// Even entries are URL-like prefixes. The returned odd index points at the data stored
		// after that prefix.
		for (int i = 0; i < activeCookies.length; i += 2) {
			final String cookieHandle = activeCookies[i];
			final String[] cookieParts = new String[3];
			StringUtil.parseInto(cookieHandle, cookieParts);
			colon = cookieParts[1].indexOf(":");
			String cookieHost = cookieParts[1];
			if (colon > -1) {
				cookieHost = cookieHost.substring(0, colon);
			}
			// Matches by host prefix, so a stored host "api" matches a request host "api2". The
			// first match wins.
			if (domain.startsWith(cookieHost)) {
				return i + 1;
			}
		}
		return -1;
	}

	private String[] useCookieSession(final SyncRequest message) {
		// The selection is cleared on every request, so a request without a cookie name never
		// reuses the previous cookie.
		activeCookies = null;
		activeCookieName = null;
		activeCookieIndex = -1;
		if (message.cookieName != null && ConnectionManager.cookieKeys != null) {
			for (int i = 0; i < ConnectionManager.cookieKeys.length; ++i) {
				if (ConnectionManager.cookieKeys[i].equals(message.cookieName)) {
					activeCookies = cookieValues[i];
					activeCookieName = message.cookieName;
					activeCookieIndex = (short) i;
					break;
				}
			}
		}
		// When no key matches, the slot is also cleared so that the header builders skip the
		// cookie header.
		if (activeCookies == null) {
			activeCookieSlot = -1;
			return null;
		}
		return activeCookies;
	}

	private void closeIfOpen() {
		try {
			// Modes 0, 1 and 2 close the shared fields, and mode 4 leaves them as they are. The
			// empty default case makes the fall-through from the socket modes harmless.
			switch (connectionMode) {
			case 0:
			case 1:
			case 2: {
				closeConnection();
			}
			default: {
			}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Used by clear, where a failing close must not stop the shutdown.
	 */
	private void closeSilently() {
		try {
			closeConnection();
		} catch (Exception ex) {
		}
	}

	private static final synchronized String resolveCached(
			final String connectionString, final short mode, final String[] hostParts) {
		final String key = new StringBuffer().append(mode).append(":").append(connectionString).toString();
		if (ConnectionManager.resolvedUrls.containsKey(key)) {
			final String cachedUrl = (String) ConnectionManager.resolvedUrls.get(key);
			final String[] storedParts = (String[]) ConnectionManager.resolvedParts.get(key);
			// On a cache hit the stored parts are copied into the caller's array, so hostParts is
			// filled either way.
			System.arraycopy(storedParts, 0, hostParts, 0, hostParts.length);
			return cachedUrl;
		}
		final String newUrl = buildUrl(connectionString, mode, hostParts);
		// A copy is stored so that later changes to the caller's array cannot alter the cache.
		final String[] record = new String[hostParts.length];
		System.arraycopy(hostParts, 0, record, 0, hostParts.length);
		ConnectionManager.resolvedParts.put(key, record);
		ConnectionManager.resolvedUrls.put(key, newUrl);
		return newUrl;
	}

	private static final String buildUrl(final String connectionString, final short mode, final String[] hostParts) {
		StringUtil.parseInto(connectionString, hostParts);
		if (mode == 0) {
			return connectionString;
		}
		switch (mode) {
		case 1: {
			if (hostParts[1].indexOf(":") == -1) {
				return new StringBuffer().append("socket://").append(hostParts[1]).append(":80").toString();
			}
			return new StringBuffer().append("socket://").append(hostParts[1]).toString();
		}
		case 2: {
			return HostPicker.pick(ConnectionManager.gatewayHosts);
		}
		case 4: {
			if (connectionString.indexOf("https") == -1) {
				String path = "";
				if (!StringUtil.isEmpty(hostParts[2]) && !hostParts[2].equals("/")) {
					path = hostParts[2];
				}
				int colon = hostParts[1].indexOf(":");
				String host = hostParts[1];
				if (colon > -1) {
					host = host.substring(0, colon);
				}
				return new StringBuffer().append("https://").append(host).append(":443").append(path).toString();
			}
			return connectionString;
		}
		default: {
			throw new IllegalArgumentException("Unsupported connection mode");
		}
		}
	}

	private byte[] httpExchange(final byte[] payload, final String method, final String target, final SyncRequest message, final Object[] ret) throws Throwable {
		HttpConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		byte[] body = null;
		// A GET opens the connection read-only, and a POST opens it for reading and writing.
		int opMode = "POST".equals(method) ? Connector.READ_WRITE : Connector.READ;
		try {
			connection = (HttpConnection) Connector.open(target, opMode, true);
			if (message.statusListener != null) {
				message.statusListener.updateStatusText(null, 25, null,
						message.context);
			}
			connection.setRequestMethod(method);
			connection.setRequestProperty("User-Agent",
					new StringBuffer().append("Profile").append("/")
							.append("MIDP-2.0").append(" ")
							.append("Configuration").append("/")
							.append("CLDC-1.0").toString());
			connection.setRequestProperty("Accept", message.contentType);
			if ("POST".equals(method)) {
				if (message.encoding == 3) {
					connection.setRequestProperty("Content-Encoding", "x-ozmail-compress");
					connection.setRequestProperty("Accept-Encoding", new StringBuffer()
							.append("x-ozmail-compress").append(";v=")
							.append("1.0").toString());
				}
				connection.setRequestProperty("Content-Language", "en-US");
				connection.setRequestProperty("Content-Type", message.contentType);
				boolean pushable = true;
				String cookie;
				int endIndex;
				// The cookie is sent only on POST here, with the same name capitalization and
				// value extraction as buildRequestHead.
				if (activeCookieSlot != -1 && !StringUtil.isEmpty(cookie = activeCookies[activeCookieSlot]) && activeCookieName.equals("ozdata")
						&& (endIndex = cookie.indexOf(';')) > 0 && !StringUtil.isEmpty(activeCookieName)) {
					final StringBuffer cookieHeaderName = new StringBuffer(activeCookieName.substring(0, 1)
							.toUpperCase());
					cookieHeaderName.append(activeCookieName.substring(1, activeCookieName.length()));
					connection.setRequestProperty(cookieHeaderName.toString(), cookie.substring(endIndex + 1));
					pushable = false;
				}
			} else if ("GET".equals(method) && message.encoding == 3) {
				connection.setRequestProperty("Accept-Encoding", new StringBuffer()
						.append("x-ozmail-compress").append(";v=")
						.append("1.0").toString());
			}
			if (message.headers != null) {
				final Enumeration e = message.headers.keys();
				while (e.hasMoreElements()) {
					final String name = (String) e.nextElement();
					final String value = (String) message.headers.get(name);
					connection.setRequestProperty(name, value);
				}
			}
			if (payload != null) {
				out = connection.openOutputStream();
				out.write(payload);
			}
			if (message.statusListener != null) {
				message.statusListener.updateStatusText(null, 40, null,
						message.context);
			}
			in = connection.openInputStream();
			final int statusCode;
			final int contentLength;
			try {
				statusCode = connection.getResponseCode();
				contentLength = (int) connection.getLength();
				// Frees images before a large body (over 50,000 bytes) is read into memory.
				if (contentLength > 50000) {
					StringUtil.clearImages();
				}
				ret[0] = new Integer(statusCode);
				// A body is read only for 200. Any other status leaves body null, which transact
				// reports as a failure.
				if (statusCode == HttpConnection.HTTP_OK) {
					body = readFully(in, contentLength);
				}
				// Always marked, since every HTTP connection is closed in the finally block below.
				ret[2] = new Boolean(true);
				ret[1] = connection.getHeaderField("Location");
				ret[3] = connection.getHeaderField("Content-Encoding");
				if (StringUtil.isEmpty((String) ret[3])) {
					ret[3] = connection.getHeaderField("Oz-Content-Encoding");
				}
				// stored as "<time received>;<header value>"
				String value;
				// If the "set-" header is missing, the null is appended as the text "null", and
				// that check skips storing it.
				if (activeCookieSlot != -1 && activeCookieName.equals("ozdata")) {
					value = new StringBuffer().append(String.valueOf(System.currentTimeMillis()))
							.append(";").append(connection.getHeaderField(new StringBuffer()
									.append("set-").append(activeCookieName).toString())).toString();
					if (value.indexOf("null") == -1) {
						activeCookies[activeCookieSlot] = value;
						updateCookieDirty();
					}
				}
			} catch (Throwable error) {
				throw error;
			}
		} catch (Throwable error) {
			throw error;
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		return body;
	}

	/**
	 * A negative length means the length is unknown. In that case the body is read to the end of
	 * the stream. A known length is read in chunks of up to 4096 bytes and stops early at end of
	 * stream.
	 */
	private static byte[] readFully(final InputStream in, final int length) throws IOException {
		byte[] data;
		if (length < 0) {
			// unknown length: read until the stream ends
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] chunk = new byte[4096];
			for (int read = in.read(chunk); read != -1; read = in.read(chunk)) {
				buffer.write(chunk, 0, read);
			}
			data = buffer.toByteArray();
		} else {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// The chunk is capped at 4096 bytes, so a length of 10,000 is read as 4096, 4096 and
			// 1808 bytes.
			final byte[] chunk = new byte[Math.min(length, 4096)];
			for (int offset = 0; offset < length;) {
				final int read = in.read(chunk, 0, Math.min(chunk.length, length - offset));
				if (read == -1) {
					break;
				}
				buffer.write(chunk, 0, read);
				offset += read;
			}
			data = buffer.toByteArray();
		}
		return data;
	}

	private byte[] socketExchange(final byte[] packet, final SyncRequest message, final Object[] ret) throws IOException {
		// Uses the streams opened by openConnection in resolveRequestUrl. It fails if no socket is
		// open.
		final OutputStream out = outputStream;
		final InputStream in = inputStream;
		out.write(packet);
		out.flush();
		if (message.statusListener != null) {
			message.statusListener.updateStatusText(null, 40, null,
					message.context);
		}
		StringUtil.prepare();
		final StringBuffer responseHeader = new StringBuffer(256);
		String response;
		// The head is read one byte at a time, each cast to a char, until a blank line (CRLF CRLF
		// or LF LF). End of stream before that is an error.
		do {
			final int b = in.read();
			if (b == -1) {
				throw new IOException("Remote side has closed the connection");
			}
			responseHeader.append((char) b);
		} while (!(response = responseHeader.toString()).endsWith("\r\n\r\n")
				&& !response.endsWith("\n\n"));
		// A lower-cased copy is used for header lookups. Values are still sliced from the raw text
		// to keep their case.
		final String lowerResponse = response.toLowerCase();
		final String rawResponse = response;
		final String contentLengthValue;
		// Without a Content-Length header the body is read until the server closes the socket.
		int contentLength = -1;
		if ((contentLengthValue = findHeaderValue("content-length",
				lowerResponse, rawResponse)) != null) {
			contentLength = Integer.parseInt(contentLengthValue);
		}
		ret[1] = findHeaderValue("location", lowerResponse, rawResponse);
		ret[3] = findHeaderValue("content-encoding", lowerResponse,
				rawResponse);
		if (StringUtil.isEmpty((String) ret[3])) {
			ret[3] = findHeaderValue("oz-content-encoding", lowerResponse,
					rawResponse);
		}
		if (StringUtil.isEmpty((String) ret[3])) {
			ret[3] = "x-ozmail-compress";
		}
		final byte[] body = readFully(in, contentLength);
		String value;
		if (activeCookieSlot != -1 && activeCookieName.equals("ozdata")
				&& (value = findHeaderValue(
						new StringBuffer().append("set-")
								.append(activeCookieName).toString(),
						lowerResponse, rawResponse)) != null) {
			// Stored as "<receive millis>;<header value>", the layout cookieStillValid parses.
			value = new StringBuffer().append(String.valueOf(System.currentTimeMillis()))
					.append(";").append(value).toString();
			activeCookies[activeCookieSlot] = value;
			updateCookieDirty();
		}
		// && binds before ||, so either an HTTP/1.1 reply without "connection: close" or an
		// explicit keep-alive qualifies. Both still require a known length.
		boolean keepConnection = lowerResponse.startsWith("http/1.1")
				&& lowerResponse.indexOf("connection: close") == -1
				|| lowerResponse.indexOf("connection: keep-alive") != -1;
		keepConnection &= (contentLength != -1);
		if (!keepConnection) {
			ret[2] = new Boolean(true);
		}
		if (lowerResponse.length() >= 12) {
			// Characters 9 to 11 of the status line hold the code, so "HTTP/1.1 200 OK" gives 200.
			// A head shorter than 12 characters is treated as 500.
			final int statusCode = Integer.parseInt(lowerResponse.substring(9, 12));
			ret[0] = new Integer(statusCode);
		} else {
			ret[0] = new Integer(HttpConnection.HTTP_INTERNAL_ERROR);
		}
		return body;
	}

	private static String findHeaderValue(final String name, final String lowerResponse, final String rawResponse) {
		// name must already be lower case. It matches only "name: " with exactly one space, and
		// the value ends at the first CR or LF.
		final int lowerIndex = lowerResponse.indexOf(new StringBuffer().append(name).append(": ").toString());
		if (lowerIndex != -1) {
			final int eolCarriage = lowerResponse.indexOf("\r", lowerIndex);
			final int eolLine = lowerResponse.indexOf("\n", lowerIndex);
			final int endIndex = Math.min(eolCarriage, eolLine);
			return rawResponse.substring(lowerIndex + name.length() + 2, endIndex);
		}
		return null;
	}

	private boolean cookieStillValid(final String accessString) {
		if (activeCookies == null) {
			return false;
		}
		// Walks prefix/data pairs. The first prefix that starts the URL decides the result.
		for (int i = 0; i < activeCookies.length; i += 2) {
			final String prefix = activeCookies[i];
			if (accessString.startsWith(prefix)) {
				final String data = activeCookies[i + 1];
				if (activeCookieSlot != -1 && activeCookieName.equals("ozdata")) {
					if (StringUtil.isEmpty(data)) {
						return false;
					}
					int nameIndex = -1;
					if (activeCookieIndex > -1) {
						// The name tag must appear after position 0, which follows naturally since
						// the data starts with the timestamp.
						nameIndex = data.indexOf(cookieNameTags[activeCookieIndex]);
					}
					if (nameIndex > 0) {
						final int maxAgeIndex = data.indexOf(cookieMaxAgeTags[activeCookieIndex], nameIndex);
						if (maxAgeIndex > 0) {
							final int semicolonStart = maxAgeIndex
									+ cookieMaxAgeTags[activeCookieIndex].length();
							try {
								// For example, data "5000;sid=1; max-age=60" with max-age tag
								// "max-age=" gives a creation time of 5000 and 60 seconds, so it
								// expires at 65000 ms.
								final long creationTime = Long.parseLong(data.substring(0, data.indexOf(';')));
								final int valueEnd = data.indexOf(';', semicolonStart);
								final int maxAgeSeconds = Integer.parseInt(data.substring(
										semicolonStart, (valueEnd == -1) ? data.length() : valueEnd));
								final long expiration = creationTime + maxAgeSeconds * 1000L;
								if (expiration > System.currentTimeMillis()) {
									return true;
								}
								return false;
							} catch (NumberFormatException e) {
								return false;
							}
						}
					}
				}
				return false;
			}
		}
		return false;
	}

	public final String registerCookie(final String newName,
			final String nameTag, final String maxAgeTag,
			final String[] newCookie, final boolean newFlag) {
		if (ConnectionManager.cookieKeys == null) {
			loadCookies();
		}
		// Registering an existing name returns it without changing the stored tags or values.
		for (int i = 0; i < ConnectionManager.cookieKeys.length; ++i) {
			if (ConnectionManager.cookieKeys[i].equals(newName)) {
				return newName;
			}
		}
		final int count = ConnectionManager.cookieKeys.length;
		// At most two cookies exist. A third new name returns null.
		if (ConnectionManager.cookieKeys.length < 2) {
			final String[] cookieData = new String[newCookie.length << 1];
			cookieNameTags[count] = nameTag;
			cookieMaxAgeTags[count] = maxAgeTag;
			cookieFlags[count] = newFlag;
			// Each prefix is paired with empty data, so ["a","b"] becomes ["a","","b",""].
			for (int i = 0; i < cookieData.length; i += 2) {
				cookieData[i] = newCookie[i >> 1];
				cookieData[i + 1] = "";
			}
			final String[][] newValues = new String[count + 1][];
			System.arraycopy(cookieValues, 0, newValues, 0, count);
			cookieValues = newValues;
			cookieValues[count] = cookieData;
			final String[] newKeys = new String[count + 1];
			System.arraycopy(ConnectionManager.cookieKeys, 0, newKeys, 0, count);
			ConnectionManager.cookieKeys = newKeys;
			ConnectionManager.cookieKeys[count] = newName;
			// Points the dirty check at the new cookie, so it is saved at once only when newFlag
			// is true. The index stays set until the next useCookieSession.
			activeCookieIndex = (short) count;
			updateCookieDirty();
			saveCookies();
			return newName;
		}
		return null;
	}

	/**
	 * Lets callers run a loop on a task they created themselves instead of one made by
	 * startWorker.
	 */
	public static void runResponseLoop(final ConnectionManager manager, final WaitableTask task) {
		manager.responseLoop(task);
	}

	public static void runSendLoop(final ConnectionManager manager, final WaitableTask task) {
		manager.sendLoop(task);
	}
}
