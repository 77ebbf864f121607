/*
 * Test helpers shared by the Robolectric tests. A local HTTP server returns a fixed 100 KiB body
 * and can hold back the second half until a latch opens. A polling wait keeps draining the main
 * looper, so handler messages posted by download threads are delivered while a test waits on a
 * condition.
 */
package com.fenlavex.video.downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * For the tests: a video server on 127.0.0.1, and a wait that runs the main looper meanwhile.
 */
public class HostSupport {

	/**
	 * 102400 bytes, each its index cut to a byte, so the pattern repeats every 256 bytes and a
	 * shifted or truncated copy fails an array comparison.
	 */
	public static final byte[] VIDEO = new byte[100 * 1024];

	static {
		for (int i = 0; i < VIDEO.length; i++)
			VIDEO[i] = (byte) i;
	}

	/**
	 * Serves VIDEO under /video/; under /slow/ it sends the first half, then the rest once gate is
	 * opened. Any other path answers 404.
	 */
	public static HttpServer serve(final CountDownLatch gate) throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back from the bound
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps a /slow/ exchange parked on the gate from holding up requests on
		// /video/.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/video/", exchange -> send(exchange, null));
		server.createContext("/slow/", exchange -> send(exchange, gate));
		server.start();
		return server;
	}

	static void send(HttpExchange exchange, CountDownLatch gate) throws IOException {
		// The full length is declared before any bytes go out, so a client sees the complete size
		// even while a /slow/ body is half sent.
		exchange.sendResponseHeaders(200, VIDEO.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(VIDEO, 0, VIDEO.length / 2);
			body.flush();
			// The wait gives up after 10 seconds and the rest is sent anyway, so an exchange never
			// blocks forever on a gate nobody opens.
			if (gate != null)
				gate.await(10, TimeUnit.SECONDS);
			body.write(VIDEO, VIDEO.length / 2, VIDEO.length - VIDEO.length / 2);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the server thread; the second half is then not
			// written.
			Thread.currentThread().interrupt();
		}
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check lets messages from background threads run, so done can see
			// their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			// Checks every 5 ms and fails the test after about 10 seconds.
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(5);
		}
	}
}
