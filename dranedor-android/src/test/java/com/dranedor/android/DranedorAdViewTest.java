/*
 * Drives DranedorAdView end to end against a JDK HttpServer on the loopback address. /ad/ answers
 * each request with the current answer (404 when null) after waiting on hold, and /beacon/ counts
 * hits. The view is pointed at the server through the dranedor.api.url system property. Requests
 * and listener calls arrive on other threads, so the shared fields are volatile, atomic or
 * copy-on-write. waitFor idles the main looper while it polls, so work posted to the UI thread
 * runs. The tests cover request parameters, rendered HTML, failure hiding, refresh and location
 * release, XML attributes and link handling.
 */
package com.dranedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** DranedorAdView against a small ad server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DranedorAdViewTest {
	/**
	 * Format none with an error field is an answer the view reports as failed; it names zero
	 * beacons.
	 */
	private static final String NO_AD = "{\"format\":\"none\",\"destination\":{\"type\":\"url\",\"url\":\"\"},"
			+ "\"components\":{\"beacons\":{\"numBeacons\":\"0\"}},\"error\":\"No ad for slot\"}";
	private HttpServer server;
	private String base;
	/**
	 * Written by the test thread and read on the server's handler thread, hence volatile.
	 */
	private volatile String answer;
	/**
	 * A count of 0 lets await return at once; a test swaps in a count of 1 to hold every answer
	 * until countDown.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final AtomicInteger beaconHits = new AtomicInteger();
	private final AtomicInteger returned = new AtomicInteger();
	private final AtomicInteger failed = new AtomicInteger();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 takes the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ad/", ex -> {
			requests.add(ex.getRequestURI().toString());
			try {
				// The wait is timed, so a held answer is still sent after 5 s if a test never
				// releases it.
				hold.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			reply(ex, answer);
		});
		server.createContext("/beacon/", ex -> {
			beaconHits.incrementAndGet();
			reply(ex, "");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// With this set, requests arrive as /ad/<slot>?…, which the tests assert.
		System.setProperty("dranedor.api.url", base + "/ad/");
		// The tests expect this device id back as r.id in the request.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Cleared so nothing after this test is pointed at a stopped server.
		System.clearProperty("dranedor.api.url");
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		if (body == null) {
			// A length of -1 sends the 404 with no body at all.
			ex.sendResponseHeaders(404, -1);
		} else {
			byte[] bytes = body.getBytes("UTF-8");
			// The length is the UTF-8 byte count, not the character count.
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
		ex.close();
	}

	/**
	 * Builds an answer with the given format and destination. Its text holds angle brackets so
	 * escaping can be checked. The image and two beacons point back at this server, so one shown
	 * ad yields exactly two beacon hits.
	 */
	private String ad(String format, String type, String url) {
		return "{\"format\":\"" + format + "\",\"destination\":{\"type\":\"" + type + "\",\"url\":\"" + url + "\"},"
				+ "\"components\":{\"text\":{\"content\":\"Buy <now>\"},\"image\":{\"url\":\"" + base + "/b.png\"},"
				+ "\"beacons\":{\"numBeacons\":\"2\",\"beacon1\":\"" + base + "/beacon/1\",\"beacon2\":\"" + base + "/beacon/2\"}}}";
	}

	/**
	 * settings are key/value pairs in turn; for example ("slot", "s7") gives {slot=s7}. An odd
	 * count throws ArrayIndexOutOfBoundsException at i + 1.
	 */
	private DranedorAdView view(Context context, String... settings) {
		HashMap<String, String> params = new HashMap<>();
		for (int i = 0; i < settings.length; i += 2) {
			params.put(settings[i], settings[i + 1]);
		}
		return listen(new DranedorAdView(context, params));
	}

	private DranedorAdView listen(DranedorAdView view) {
		view.setDranedorAdListener(new DranedorAdListener() {
			public void DranedorAdReturned() { returned.incrementAndGet(); }
			// Heard on the UI thread only, where the listener is looked up
			public void DranedorAdFailed() { if (Looper.myLooper() == Looper.getMainLooper()) failed.incrementAndGet(); }
		});
		return view;
	}

	/**
	 * Polls up to 1000 times with 10 ms sleeps, about 10 s, then fails through the final assertion
	 * if the condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String shown(WebView view) {
		// This is the HTML the view last loaded into itself, or the call fails with null when
		// nothing was loaded.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void requestsAndShowsTextAndBannerAdsAndCallsBeacons() throws Exception {
		// The & in the destination must appear as &amp; in the rendered link.
		answer = ad("text", "url", "http://dest.example/?a=1&b=2");
		DranedorAdView text = view(activity, DranedorAdView.MAP_KEY_SLOT_ID, "slot-7",
				DranedorAdView.MAP_KEY_TEXT_COLOUR, "#FF0000", DranedorAdView.MAP_KEY_AD_TEXT, "Ad: ",
				DranedorAdView.MAP_KEY_TEST_MODE, "true", DranedorAdView.MAP_KEY_LANGUAGE, "de");
		// Two beacon hits show both beacons of this single ad were called.
		waitFor(() -> returned.get() == 1 && beaconHits.get() == 2);
		String request = requests.get(0);
		assertTrue(request, request.startsWith("/ad/slot-7?"));
		// The test mode "true" is sent as s.test=1, and the language setting is sent as u.lang.
		for (String param : new String[] {"r.id=device-1", "s.test=1", "u.lang=de", "t.format=json", "t.beacons=metadata"}) {
			assertTrue(request, request.contains(param));
		}
		// The colour styles both the div and the link, the ad text is prefixed inside the div, and
		// the content is HTML-escaped.
		assertEquals("<div align=\"center\" style=\"color:#FF0000\">Ad: <a href=\"http://dest.example/?a=1&amp;b=2\""
				+ " style=\"color:#FF0000\">Buy &lt;now&gt;</a></div>", shown(text));
		assertEquals(View.VISIBLE, text.getVisibility());

		answer = ad("banner", "url", "http://dest.example/");
		DranedorAdView banner = view(activity, DranedorAdView.MAP_KEY_SLOT_ID, "slot-8");
		waitFor(() -> returned.get() == 2 && beaconHits.get() == 4);
		assertEquals("<div align=\"center\"><a href=\"http://dest.example/\"><img border=\"0\" src=\"" + base
				+ "/b.png\" alt=\"adserver ad\"/></a></div>", shown(banner));
		// With no language given, the request carries u.lang=en.
		assertTrue(requests.get(1).contains("u.lang=en"));
		assertEquals(0, failed.get());
	}

	@Test
	public void theFirstRequestCarriesWhatItsCreatorSetsAfterCreatingIt() throws Exception {
		answer = ad("text", "url", "http://dest.example/");
		DranedorAdView view = view(activity, DranedorAdView.MAP_KEY_SLOT_ID, "slot-7");
		// The creating code runs on, on the UI thread, for up to 2 s before it sets the targeting.
		for (int i = 0; i < 200 && requests.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// These are set after creation, yet the assertion below requires them in the first
		// request. Tags are lowercased and comma-joined (%2C), and 6 May 1990 becomes
		// u.dob=19900506.
		view.setTagList(new ArrayList<>(Arrays.asList("Fighting", "Retro")));
		view.setDateOfBirth(new GregorianCalendar(1990, GregorianCalendar.MAY, 6).getTime());
		try {
			waitFor(() -> returned.get() == 1);
		} finally {
			// Cleared in finally, so the date set here cannot reach requests made elsewhere even
			// when the wait fails.
			view.setDateOfBirth(null);
		}
		assertTrue(requests.get(0), requests.get(0).contains("p.tags=fighting%2Cretro") && requests.get(0).contains("u.dob=19900506"));
	}

	@Test
	public void serverErrorOrNoAdHidesTheView() throws Exception {
		answer = NO_AD;
		DranedorAdView error = view(activity, DranedorAdView.MAP_KEY_SLOT_ID, "slot-7");
		waitFor(() -> failed.get() == 1);
		// A null answer makes the server reply 404 with no body.
		answer = null;
		DranedorAdView none = view(activity, DranedorAdView.MAP_KEY_SLOT_ID, "slot-7");
		// The visibility is waited on too, since the failure count alone may be reached before the
		// view is hidden.
		waitFor(() -> failed.get() == 2 && none.getVisibility() == View.INVISIBLE);
		for (DranedorAdView view : new DranedorAdView[] {error, none}) {
			assertEquals(View.INVISIBLE, view.getVisibility());
			assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
		}
		assertEquals(0, returned.get());
		// No beacons are called when no ad is shown.
		assertEquals(0, beaconHits.get());
	}

	@Test
	public void fetchesOffTheUiThreadAndARefreshWithNoAdHidesTheAdAndReleasesLocation() throws Exception {
		answer = ad("text", "url", "http://dest.example/");
		// The server holds its answer until countDown, so the wait below shows the UI thread still
		// running while the fetch is pending.
		hold = new CountDownLatch(1);
		DranedorAdView view = view(activity, DranedorAdView.MAP_KEY_SLOT_ID, "slot-7", DranedorAdView.MAP_KEY_REFRESH_AD, "true");
		activity.setContentView(view);
		// The window manager shows the window, as on a device, so the refresh cycle starts.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// The UI thread runs on while the server holds its answer.
		waitFor(() -> requests.size() == 1 && view.getWindowVisibility() == View.VISIBLE);
		// No ad is reported while the answer is held.
		assertEquals(0, returned.get());
		hold.countDown();
		waitFor(() -> returned.get() == 1);

		answer = NO_AD;
		// Twenty seconds of main-looper time lets the view's refresh send its second request,
		// which now gets NO_AD.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitFor(() -> failed.get() == 1 && view.getVisibility() == View.INVISIBLE);
		assertEquals(2, requests.size());
		assertEquals(1, returned.get());
		LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// One location listener stays registered while the view is attached. Replacing the content
		// view detaches the view and drops the count to 0.
		assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
		activity.setContentView(new View(activity));
		assertEquals(0, shadowOf(location).getLocationUpdateListeners().size());
	}

	@Test
	public void readsItsSettingsFromXmlAttributes() throws Exception {
		answer = ad("text", "url", "http://dest.example/");
		// The settings come from XML attributes instead of the map, and go into the same request
		// parameters.
		DranedorAdView view = listen(new DranedorAdView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dranedor_adslot_id, "slot-xml")
				.addAttribute(R.attr.text_colour, "#000000")
				.addAttribute(R.attr.test_mode, "true")
				.addAttribute(R.attr.language, "fr").build()));
		waitFor(() -> returned.get() == 1);
		String request = requests.get(0);
		assertTrue(request, request.startsWith("/ad/slot-xml?") && request.contains("s.test=1") && request.contains("u.lang=fr"));
		// Black text leaves the ad's div unstyled.
		assertEquals("<div align=\"center\"><a href=\"http://dest.example/\" style=\"color:#000000\">Buy &lt;now&gt;</a></div>",
				shown(view));
	}

	/**
	 * Serves a text ad with the given destination, then waits until the view has shown it and
	 * installed the client named DranedorWebViewClient. It returns whether that client takes over
	 * a click on url: true means the view handled the link, false means the WebView loads it
	 * itself.
	 */
	private boolean adWithDestination(String type, String url) throws Exception {
		answer = ad("text", type, url);
		int before = returned.get();
		DranedorAdView view = view(activity, DranedorAdView.MAP_KEY_SLOT_ID, "slot-7");
		waitFor(() -> returned.get() > before && view.getWebViewClient() != null && view.getWebViewClient().getClass().getSimpleName().equals("DranedorWebViewClient"));
		return view.getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	@Test
	public void linksStartMediaDialOrOpenTheirDialog() throws Exception {
		for (String type : new String[] {"video", "audio"}) {
			assertTrue(adWithDestination(type, "http://media.example/clip#http://after.example/"));
			Intent media = shadowOf(activity).getNextStartedActivity();
			assertEquals(AdActivity.class.getName(), media.getComponent().getClassName());
			assertEquals("http://media.example/clip", media.getStringExtra("mediaUrl"));
			assertEquals("http://after.example/", media.getStringExtra("afterMediaUrl"));
			assertEquals(type, media.getStringExtra("mediaType"));
			assertEquals("MEDIA_PLAYER", media.getStringExtra("activityStartType"));
		}
		// A call destination is handed to the dialer with ACTION_DIAL on the same tel: URI.
		assertTrue(adWithDestination("call", "tel:5551234"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());

		assertTrue(adWithDestination("url", "http://dest.example/page"));
		// A url destination shows a dialog and starts no activity.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A link that ends in the separator loads in the ad.
		assertFalse(adWithDestination("url", "http://dest.example/page#"));
	}
}
