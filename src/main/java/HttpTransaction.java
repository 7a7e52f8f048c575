/*
 * Performs one HTTP GET or POST on a worker thread: it opens the connection, sends headers and
 * body, follows up to redirectsLeft redirects, then reads the whole response into responseBody and
 * leaves the code and headers in public fields. run does the transfer, hands a CallbackRunner to
 * app.runSerially, and closes the streams last. Request and response headers are flat vectors of
 * alternating key and value. cancel only raises a flag, which the transfer checks between steps
 * and between reads, and a cancelled transaction gets no dispatcher call because getCallback
 * returns null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTransaction implements Runnable {
    public final WorkerPool session;
    private String url;
    /**
     * setupRequest adds Content-Type, Content-Length and cookies into this same vector.
     */
    private final Vector requestHeaders;
    private byte[] requestBody;
    private final ResultDispatcher callback;
    private final int transactionId;
    public Vector responseHeaders = new Vector();
    public int responseCode;
    public byte[] responseBody;
    /**
     * -1 means the length is unknown, which sends the body through the ChunkReader path; it is
     * volatile along with the two counters so other threads can read progress.
     */
    private volatile int contentLength = -1;
    private volatile int bytesSent;
    private volatile int bytesReceived;
    private volatile boolean cancelled;
    /**
     * Counts down once for each redirect followed; at 0 a 3xx response is kept as the result.
     */
    private int redirectsLeft;
    private volatile HttpConnection connection;
    private volatile InputStream input;
    private volatile OutputStream output;
    private final BaseScreen app = BaseScreen.instance;

    public HttpTransaction(WorkerPool session, String url,
            Vector requestHeaders, byte[] requestBody,
            ResultDispatcher callback, int transactionId, int redirectsLeft) {
        this.session = session;
        this.url = url;
        this.requestHeaders = requestHeaders == null ? new Vector(0) : requestHeaders;
        this.requestBody = requestBody;
        this.callback = callback;
        this.transactionId = transactionId;
        this.redirectsLeft = redirectsLeft;
    }

    public final void run() {
        transfer();
        try {
            // Throwables from the queued callback are dropped so closeStreams still runs.
            app.runSerially(createCallback());
        } catch (Throwable ex) {
        }
        closeStreams();
    }

    private void transfer() {
        try {
            // Each pass opens a fresh connection, because handleRedirect closes the old one and
            // replaces url.
            do {
                if (cancelled) {
                    throw new Exception("CANCELLED");
                }
                openConnection();
                Url uri = new Url(url);
                setupRequest(uri);
                if (cancelled) {
                    throw new Exception("CANCELLED");
                }
                if (requestBody != null) {
                    writeRequestBody();
                }
                readResponseCode();
                if (session.cookiesEnabled) {
                    CookieManager.storeResponseCookies(uri, connection);
                }
            } while (handleRedirect());
            // The input stream is opened only on the final, non-redirect connection.
            input = connection.openInputStream();
            readContentLength();
            readHeaders();
            if (cancelled) {
                throw new Exception("CANCELLED");
            }
            int read;
            // A known length fills a fixed array, and a short stream is trimmed to what arrived:
            // 3000 expected and 2500 read gives a 2500-byte body.
            if (contentLength > 0) {
                responseBody = new byte[contentLength];
                while (!cancelled) {
                    if (bytesReceived >= contentLength) {
                        break;
                    }
                    if ((read = input.read(responseBody, bytesReceived,
                            availableBytes())) == -1) {
                        byte[] trimmed = new byte[bytesReceived];
                        System.arraycopy(responseBody, 0, trimmed, 0, bytesReceived);
                        responseBody = trimmed;
                        break;
                    }
                    bytesReceived += read;
                    BaseScreen.delay(25);
                }
            } else {
                bytesReceived = 0;
                ChunkReader reader = new ChunkReader(input);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
                while (!cancelled && (read = reader.writeTo(buffer)) != -1) {
                    bytesReceived += read;
                    BaseScreen.delay(25);
                }
                bytesReceived = buffer.size();
                responseBody = buffer.toByteArray();
            }
        } catch (Throwable ex) {
            // A failed transfer hands on no code and no body
            responseCode = -1;
            responseBody = null;
        }
    }

    private boolean handleRedirect() throws IOException {
        int code = connection.getResponseCode();
        // Only 3xx codes with redirects left are followed. Codes 300, 301 and 305 keep the request
        // body field; other redirect codes clear it, so openConnection and setupRequest build a
        // GET.
        if (redirectsLeft > 0 && code >= 300 && code <= 399) {
            if (code != 300 && code != 301 && code != 305) {
                requestBody = null;
            }
            // The location header becomes the URL for the next loop pass.
            url = connection.getHeaderField("location");
            connection.close();
            connection = null;
            redirectsLeft--;
            return true;
        }
        return false;
    }

    /**
     * Example: 3000 expected, 2500 received and available() reporting 0 gives min(1024, 500) =
     * 500, so a read never runs past the array.
     */
    private int availableBytes() {
        int available = 0;
        try {
            available = input.available();
        } catch (Exception ex) {
        }
        // A zero or failing available() is replaced by 1024 so reads still make progress.
        if (available <= 0) {
            available = 1024;
        }
        return Math.min(available, contentLength - bytesReceived);
    }

    private void readContentLength() throws IOException {
        contentLength = -1;
        try {
            String encoding;
            // Any content encoding leaves the length at -1, so the body is read through
            // ChunkReader rather than into a fixed array.
            if ((encoding = connection.getEncoding()) != null
                    && encoding.trim().length() != 0) {
                return;
            }
        } catch (Throwable ex) {
        }
        // Three sources are tried in turn until one gives a non-negative length: the integer
        // header, the raw header parsed by hand, then getLength().
        try {
            contentLength = connection.getHeaderFieldInt("Content-Length", -1);
        } catch (Exception ex) {
        }
        if (contentLength < 0) {
            String length = connection.getHeaderField("Content-Length");
            try {
                if (length != null) {
                    contentLength = Integer.parseInt(length.trim());
                }
            } catch (Throwable ex) {
            }
        }
        if (contentLength < 0) {
            try {
                contentLength = (int) connection.getLength();
            } catch (Exception ex) {
            }
        }
    }

    private void readHeaders() {
        responseHeaders.removeAllElements();
        // Up to 50 header indexes are probed. Null keys and errors at a single index are skipped,
        // so a gap does not end the scan.
        for (int i = 0; i < 50; i++) {
            try {
                String key;
                if ((key = connection.getHeaderFieldKey(i)) != null) {
                    responseHeaders.addElement(key);
                    responseHeaders.addElement(connection.getHeaderField(i));
                }
            } catch (Throwable ex) {
            }
        }
    }

    private void readResponseCode() {
        try {
            responseCode = connection.getResponseCode();
        } catch (Throwable ex) {
            responseCode = -1;
        }
    }

    private void writeRequestBody() throws IOException {
        output = connection.openOutputStream();
        // Writes in chunks of at most 1024 bytes and stops early on cancel. Clearing requestBody
        // afterwards means a redirect after a POST is reissued without a body.
        while (!cancelled && bytesSent < requestBody.length) {
            int chunk = Math.min(1024, requestBody.length - bytesSent);
            output.write(requestBody, bytesSent, chunk);
            bytesSent += chunk;
            BaseScreen.delay(25);
        }
        requestBody = null;
    }

    private void openConnection() throws IOException {
        // Mode 1 is Connector.READ for a GET; 3 is READ_WRITE so a POST body can be written.
        int mode = requestBody == null ? 1 : 3;
        connection = (HttpConnection) Connector.open(url, mode, true);
    }

    private void setupRequest(Url uri) throws IOException {
        connection.setRequestMethod(requestBody == null ? "GET" : "POST");
        if (requestBody != null) {
            // Content-Type is added only if the caller set none, while Content-Length is always
            // overwritten with the body size.
            setHeader(requestHeaders, "Content-Type",
                    "application/octet-stream", false);
            setHeader(requestHeaders, "Content-Length",
                    Integer.toString(requestBody.length), true);
        }
        if (session.cookiesEnabled) {
            CookieManager.addCookies(uri, requestHeaders);
        }
        for (int i = 0; i < requestHeaders.size(); i += 2) {
            String key = requestHeaders.elementAt(i).toString();
            String value = requestHeaders.elementAt(i + 1).toString();
            connection.setRequestProperty(key, value);
        }
    }

    /**
     * Keys are compared case-insensitively at even indexes: an existing "content-type" blocks a
     * new Content-Type unless overwrite is true, in which case only its value is replaced. Key and
     * value are trimmed before they are stored.
     */
    public static void setHeader(Vector headers, String key, String value,
            boolean overwrite) {
        String trimmedKey = key.trim();
        String trimmedValue = value.trim();
        int size = headers.size();
        for (int i = 0; i < size; i += 2) {
            String existing;
            if (StringUtil.equalsIgnoreCase(existing = (String) headers.elementAt(i),
                    trimmedKey)) {
                if (overwrite) {
                    headers.setElementAt(trimmedValue, i + 1);
                }
                return;
            }
        }
        headers.addElement(trimmedKey);
        headers.addElement(trimmedValue);
    }

    /**
     * Each close has its own try, so a failure on one still lets the others close.
     */
    private synchronized void closeStreams() {
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (Throwable ex) {
        }
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Throwable ex) {
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Throwable ex) {
        }
    }

    public final synchronized void cancel() {
        cancelled = true;
    }

    private Runnable createCallback() {
        return new CallbackRunner(this);
    }

    public final String toString() {
        return new StringBuffer("session:").append(session.id)
                .append(", transaction:").append(transactionId).toString();
    }

    public static ResultDispatcher getCallback(HttpTransaction t) {
        // A cancelled transaction yields null, which makes CallbackRunner skip the dispatch.
        return t.cancelled ? null : t.callback;
    }
}
