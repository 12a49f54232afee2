/*
 * Serves a one-page setup site over plain HTTP on the TV's local IPv4 address, so a phone can send
 * playlist details to the TV. The constructor picks the address, makes a random token, binds a
 * socket on a free port and starts an accept loop on a single-thread executor; the two-thread
 * workers pool takes queued jobs. The page sends its details to /playlist and then polls /status,
 * and setResult sets the state it reads. close stops the socket and both pools.
 */
package tv.clear.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PairingServer implements AutoCloseable {
    /**
     * 600,000 ms is 10 minutes, the limit the page footer promises; deadlineMs is fixed when
     * the object is built.
     */
    private static final long TIMEOUT = 600_000L;

    public final JsonCallback callback;
    public final ServerSocket server;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Fixed at two threads with room for eight queued jobs; when both are full, execute throws
     * RejectedExecutionException under the default AbortPolicy.
     */
    public final ThreadPoolExecutor workers =new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    public final long deadlineMs = System.currentTimeMillis() + TIMEOUT;
    // Random token the page sends back in the X-Clear-TV-Token header
    public final String token;
    /**
     * Host address and bound port as "host:port", used to build the pairing URL.
     */
    public final String host;
    public volatile boolean closed;
    /**
     * volatile fields are read by the accept and worker threads and written elsewhere; setResult
     * clears waiting.
     */
    public volatile boolean waiting;
    /**
     * Holds "ready", "success" or "error"; the page script stops polling on the last two.
     */
    public volatile String state = "ready";
    /**
     * Set under the server's monitor by the first accepted POST to /playlist; later posts get 409.
     */
    public boolean submitted;
    /**
     * Stays plain text unless the constructor loads the wordmark image.
     */
    public volatile String brandName = "VIEWGO";
    /**
     * The script takes the token from the URL fragment, strips it from the address bar with
     * replaceState, and sends it in a header on every fetch. It checks required fields per
     * playlist type, posts JSON, and polls /status every 500 ms, clearing the password field on
     * success.
     */
    public volatile String page =
        "<!doctype html><html lang=\"en\"><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<title>ViewGo · Add playlist</title>\n"
            + "<style>html{color-scheme:dark}body{margin:0;background:#0b1219;color:#ffffff;font:16px system-ui,sans-serif}"
            + "main{max-width:520px;margin:auto;padding:30px 24px}.brand{color:#89cc9f;letter-spacing:.15em;font-size:13px}"
            + "h1{font-size:30px;margin-bottom:10px}p{color:#b5c3cb;line-height:1.6}label{display:block;margin:22px 0 7px}"
            + "input,select,button{box-sizing:border-box;width:100%;padding:15px;border:1px solid #42565f;border-radius:10px;background:#19252c;color:inherit;font:inherit}"
            + "input:focus,select:focus{outline:2px solid #89cc9f}"
            + "button{margin-top:28px;background:#89cc9f;color:#0b1219;border:0;font-weight:650}button:disabled{opacity:.5}"
            + ".foot{font-size:13px}#status{padding:16px 0}#done{display:none}</style>\n"
            + "<main><div class=\"brand\">" + "VIEWGO"
            + "</div>"
            + "<section id=\"entry\"><h1>Add a playlist</h1>"
            + "<p>Enter your details on your phone. Your TV will check the connection and add your playlist automatically.</p>\n"
            + "<form id=\"form\">"
            + "<label for=\"type\">Playlist type</label><select id=\"type\">"
            + "<option value=\"xtream\">Xtream Codes</option>"
            + "<option value=\"m3u\">M3U playlist</option></select>\n"
            + "<label for=\"name\">Playlist name</label>"
            + "<input id=\"name\" maxlength=\"60\" placeholder=\"Home TV\" autocomplete=\"off\">\n"
            + "<div id=\"xtream\">"
            + "<label for=\"server\">Server URL</label>"
            + "<input id=\"server\" type=\"url\" placeholder=\"https://example.com:8080\" autocomplete=\"off\">"
            + "<label for=\"username\">Username</label><input id=\"username\" autocomplete=\"off\" autocapitalize=\"none\" spellcheck=\"false\">"
            + "<label for=\"password\">Password</label><input id=\"password\" type=\"password\" autocomplete=\"off\"></div>\n"
            + "<div id=\"m3u\" hidden>"
            + "<label for=\"url\">Playlist URL</label>"
            + "<input id=\"url\" type=\"url\" placeholder=\"https://example.com/playlist.m3u\" autocomplete=\"off\">"
            + "<label for=\"guide\">EPG URL · optional</label>"
            + "<input id=\"guide\" type=\"url\" placeholder=\"https://example.com/guide.xml\" autocomplete=\"off\"></div>\n"
            + "<button id=\"submit\">Add playlist</button></form><div id=\"status\" role=\"status\" aria-live=\"polite\"></div></section>\n"
            + "<section id=\"done\"><h1>Playlist added ✓</h1><p>Your playlist is ready on ViewGo. You can close this page.</p></section>"
            + "<p class=\"foot\">Local network only · This setup link expires after 10 minutes. Details are sent directly to your TV.</p></main>\n"
            + "<script>const el=id=>document.getElementById(id),token=location.hash.slice(1);history.replaceState(null,'',location.pathname);"
            + "const headers={'X-Clear-TV-Token':token,'Content-Type':'application/json'};\n"
            + "el('type').onchange=()=>{el('xtream').hidden=el('type').value!=='xtream';el('m3u').hidden=el('type').value!=='m3u'};\n"
            + "const note=t=>el('status').textContent=t;"
            + "async function check(){try{let r=await fetch('/status',{headers});if(!r.ok)throw Error();let d=await r.json();"
            + "if(d.state==='success'){el('entry').hidden=true;el('done').style.display='block';el('password').value='';return}"
            + "if(d.state==='error'){note('Could not add the playlist. Check your details and retry. Your entries are kept.');el('submit').disabled=false;return}"
            + "setTimeout(check,500)}catch(e){note('Connection lost. Check the TV for the result, or scan a fresh setup code.')}}\n"
            + "el('form').onsubmit=async e=>{e.preventDefault();"
            + "let d={type:el('type').value,name:el('name').value,server:el('server').value,username:el('username').value,"
            + "password:el('password').value,url:el('url').value,guide:el('guide').value};"
            + "if(d.type==='xtream'&&(!d.server||!d.username||!d.password)||d.type==='m3u'&&!d.url){note('Please complete the required playlist details.');return}"
            + "el('submit').disabled=true;note('Checking your playlist on the TV\u2026');"
            + "try{let r=await fetch('/playlist',{method:'POST',headers,body:JSON.stringify(d)});if(!r.ok)throw Error();check()}"
            + "catch(e){note('Unable to submit. Keep this screen open and check your TV setup screen.');el('submit').disabled=false}};\n"
            + "</script></html>\n";

    public PairingServer(Context context, JsonCallback callback) throws IOException {
        InetAddress address = localIpv4(context);
        this.callback = callback;
        // Fails before any socket or token is made when there is no usable network.
        if (address == null) {
            throw new IOException("Connect your TV to Wi-Fi or Ethernet first");
        }
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff turns a byte such as -1 into 255, printed as "ff", so 24 bytes always
        // give 48 lowercase hex characters.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        token = builder.toString();
        server = new ServerSocket();
        // Port 0 lets the system choose a free port; 8 is the backlog of pending connections.
        server.bind(new InetSocketAddress(address, 0), 8);
        host = address.getHostAddress() + ":" + server.getLocalPort();
        // The accept loop starts before the wordmark is read, so early requests may still see the
        // text brand.
        executor.execute(new DispatchRunnable(7, this));
        // A missing or unreadable asset leaves the text brand in place; NO_WRAP keeps the base64
        // on one line inside the attribute.
        try (InputStream input = context.getAssets().open("viewgo/wordmark.png");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            brandName = "<img alt=\"ViewGo\" width=\"200\" style=\"max-width:100%;height:auto\" "
                + "src=\"data:image/png;base64,"
                + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP) + "\">";
        } catch (IOException ignored) {
        }
    }

    // First non-loopback IPv4 address of the active Wi-Fi or Ethernet network, or null
    private static InetAddress localIpv4(Context context) {
        // Any exception in the lookup ends in null, like having no Wi-Fi or Ethernet network.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            // A null capabilities object means no active network, so the result is null.
            if (capabilities != null
                    && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                LinkProperties properties = connectivity.getLinkProperties(network);
                if (properties != null) {
                    for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                        if (linkAddress.getAddress() instanceof Inet4Address
                                && !linkAddress.getAddress().isLoopbackAddress()) {
                            return linkAddress.getAddress();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public final String buildUrl() {
        // The token sits after '#', and browsers do not send a fragment to the server, so only the
        // page script ever reads it.
        return "http://" + host + "/#" + token;
    }

    /**
     * synchronized so state and waiting change together against other synchronized callers.
     */
    public final synchronized void setResult(boolean ok) {
        state = ok ? "success" : "error";
        waiting = false;
    }

    /**
     * Reads one byte at a time so nothing past the newline is consumed, and strips every '\r' from
     * the line: "GET / HTTP/1.1\r\n" gives "GET / HTTP/1.1".
     */
    public static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int next; (next = input.read()) != -1; ) {
            if (next == '\n') return output.toString("US-ASCII").replace("\r", "");
            // The size check comes before each write, so a line can hold at most 4096 bytes; the
            // 4097th byte without a newline throws.
            if (output.size() >= 4096) throw new IOException();
            output.write(next);
        }
        // null only at end of stream with nothing read; a final line with no newline is returned
        // as is, without removing '\r'.
        return output.size() == 0 ? null : output.toString("US-ASCII");
    }

    public static void respond(Socket client, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The reason phrase is always "OK" whatever the status; Content-Length counts UTF-8 bytes,
        // so "✓" counts as 3.
        String headers = "HTTP/1.1 " + status + " OK\r\n"
            + "Content-Type: " + contentType + "\r\n"
            + "Content-Length: " + bytes.length + "\r\n"
            + "Connection: close\r\n"
            + "Cache-Control: no-store\r\n"
            + "Referrer-Policy: no-referrer\r\n"
            + "X-Content-Type-Options: nosniff\r\n"
            + "Content-Security-Policy: default-src 'none'; img-src data:; script-src 'unsafe-inline'; "
            + "style-src 'unsafe-inline'; connect-src 'self'; form-action 'none'; frame-ancestors 'none'"
            + "\r\n\r\n";
        // Headers go out as ASCII, then the body, through the same socket stream.
        client.getOutputStream().write(headers.getBytes(StandardCharsets.US_ASCII));
        client.getOutputStream().write(bytes);
        client.getOutputStream().flush();
    }

    @Override
    public final void close() {
        // closed is set first so the loop can tell a deliberate close from a failure; closing the
        // socket makes a blocked accept throw.
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        // shutdownNow interrupts the accept loop and any running request jobs, and drops queued
        // ones.
        executor.shutdownNow();
        workers.shutdownNow();
    }
}
