/*
 * Serves ad files from a local HttpServer, passes three AdItems to Advertising.refresh and checks
 * the returned summary, the cache that AdvertisingRepository exposes per slot, and the view that
 * Advertising.playInto adds to a frame. The server answers 404 for any name starting with missing
 * and otherwise sends "file <name>", so the cached banner's contents can be compared exactly.
 * After each test the server stops and refresh runs with an empty list, which fetches nothing.
 */
package com.torlarex.velrabex.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
import com.torlarex.backend.api.AdItem;
import com.torlarex.data.entity.AdEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 26: the backend's advertising is cached by {@link Advertising#refresh} and played by its view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdvertisingTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ads/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/ads/".length());
            if (name.startsWith("missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = ("file " + name).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ads/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        Advertising.refresh(Collections.emptyList());
    }

    @Test
    public void refreshCachesTheListedFilesAndTheBannerPlaysThem() throws Exception {
        List<AdItem> items = Arrays.asList(
                new AdItem(AdItem.BANNER, base + "banner1.png", false, "one", null),
                new AdItem(AdItem.SCREEN, base + "screen1.mp4", true, "two", null),
                new AdItem(AdItem.BANNER, base + "missing.png", false, "three", null));

        // missing.png gets a 404, so of the three listed items two are cached and one fails.
        String summary = Advertising.refresh(items);

        assertEquals("3 listed, 2 cached, 1 failed", summary);
        // Only the banner that downloaded is playable; the failed banner does not appear in the
        // slot.
        List<AdEntity> banner = AdvertisingRepository.playable(AdvertisingSlot.BANNER);
        assertEquals(1, banner.size());
        File cached = new File(banner.get(0).getLocalCache());
        assertEquals("file banner1.png", new String(java.nio.file.Files.readAllBytes(cached.toPath()),
                StandardCharsets.UTF_8));
        assertEquals(1, AdvertisingRepository.playable(AdvertisingSlot.SCREEN).size());
        // The extension check ignores case, as the upper-case MP4 shows.
        assertTrue(AdvertisingRepository.isVideo("screen1.MP4"));

        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        Advertising.playInto(frame);
        AdvertisingView view = (AdvertisingView) frame.getChildAt(0);
        // Idles the main looper for up to 500 × 10 ms, about 5 seconds, until the view holds an
        // item.
        for (int i = 0; i < 500 && view.count() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, view.count());
        view.stop();
    }
}
