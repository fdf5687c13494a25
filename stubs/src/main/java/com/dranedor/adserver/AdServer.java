/*
 * Stand-in for the Dranedor ad server (a service, not rebuilt here): a small HTTP server on
 * 127.0.0.1. GET /ad/<slot> answers a text ad naming the slot, in the JSON that DranedorAdView
 * reads, with two beacons on this server whose hits it counts; GET /images/<name> serves the
 * placeholder images of the app's web images.
 */
package com.dranedor.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {
    private final HttpServer server;
    private final String base;
    private final AtomicInteger beaconHits = new AtomicInteger();

    /** Starts the server on a free port of 127.0.0.1. */
    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/ad/", exchange -> reply(exchange, 200, ad(exchange.getRequestURI().getPath().substring(4))));
        server.createContext("/beacon/", exchange -> {
            beaconHits.incrementAndGet();
            reply(exchange, 200, new byte[0]);
        });
        server.createContext("/images/", exchange -> {
            byte[] image = image(exchange.getRequestURI().getPath().substring(8));
            reply(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
        });
        server.start();
    }

    /** The URL that DranedorAdView's dranedor.api.url setting takes. */
    public String adUrl() {
        return base + "/ad/";
    }

    /** The folder of the web images, as the app's imageDir. */
    public String imageDir() {
        return base + "/images/";
    }

    public int beaconHits() {
        return beaconHits.get();
    }

    public void stop() {
        server.stop(0);
    }

    private byte[] ad(String slot) {
        try {
            JSONObject beacons = new JSONObject().put("numBeacons", "2")
                    .put("beacon1", base + "/beacon/1?slot=" + slot).put("beacon2", base + "/beacon/2?slot=" + slot);
            JSONObject components = new JSONObject().put("beacons", beacons)
                    .put("text", new JSONObject().put("content", "Ad for slot " + slot));
            return new JSONObject().put("format", "text").put("components", components)
                    .put("destination", new JSONObject().put("type", "url").put("url", "http://advertiser.example/" + slot))
                    .toString().getBytes("UTF-8");
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] image(String name) throws IOException {
        try (InputStream in = AdServer.class.getResourceAsStream("images/" + name)) {
            if (in == null) {
                return null;
            }
            return in.readAllBytes();
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
