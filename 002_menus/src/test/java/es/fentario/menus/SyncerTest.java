/*
 * Runs Syncer end to end against a local HTTP server standing in for the CDN. Before each test,
 * startCdn serves the bytes held in served, keyed by the path after /menus/, and counts requests
 * for obj/ files; after each test the server is stopped. publish signs a manifest with a chosen
 * key and puts it, plus each file's content under obj/<sha256>.bin, into served. sync then builds
 * a Syncer config pointing at the test's temp directory and KEYS' public key and runs it once, so
 * each test alternates publish and sync to move the served release forward.
 */
package es.fentario.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Syncer.run() against a CDN on 127.0.0.1 that serves manifiesto.json and obj/sha.bin under /menus/. */
class SyncerTest {
    /**
     * Made once per class load; RulesTest also signs with it. Any signature from another pair,
     * such as a fresh keys() call gives, must fail against its public key.
     */
    static final KeyPair KEYS = keys();

    @TempDir
    Path config;
    HttpServer server;
    /**
     * Concurrent because the server's handler reads it on the server's own thread while the test
     * thread writes it in publish.
     */
    final Map<String, byte[]> served = new ConcurrentHashMap<>();
    final AtomicInteger objectRequests = new AtomicInteger();

    @BeforeEach
    void startCdn() throws IOException {
        // Port 0 asks for any free port; url() reads the chosen one back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/menus/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/menus/".length());
            if (name.startsWith("obj/")) objectRequests.incrementAndGet();
            byte[] body = served.get(name);
            // A length of -1 means the response has no body, so a name missing from served gets an
            // empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopCdn() {
        server.stop(0);
    }

    @Test
    void installsThenKeepsThenReplacesTheScreens() throws Exception {
        // Arguments after the key come in path and content pairs; this release has two files, with
        // version and serial both 1.
        publish(1, 1, KEYS.getPrivate(), "listener_instances.txt", "v1", "customization/main.txt", "menu");
        Syncer.Result first = sync(url("/menus/"));
        assertEquals(Syncer.Outcome.UPDATED, first.outcome(), first.message());
        Path fancymenu = config.resolve("fancymenu");
        assertEquals("menu", Files.readString(fancymenu.resolve("customization/main.txt")));
        // The version file lands last
        assertTrue(Files.getLastModifiedTime(fancymenu.resolve("listener_instances.txt"))
                .compareTo(Files.getLastModifiedTime(fancymenu.resolve("customization/main.txt"))) >= 0);
        assertTrue(Files.readString(config.resolve("sc-menus-cliente/estado.json")).contains("customization/main.txt"));

        // Reset so the next assertion proves that an unchanged manifest leads to no object
        // downloads at all.
        objectRequests.set(0);
        Syncer.Result second = sync(url("/menus/"));
        assertEquals(Syncer.Outcome.UP_TO_DATE, second.outcome(), second.message());
        assertEquals(0, objectRequests.get());

        // The new release drops customization/main.txt, which is why exactly one deletion is
        // expected below.
        publish(2, 2, KEYS.getPrivate(), "customization/other.txt", "new", "listener_instances.txt", "v2");
        Syncer.Result third = sync(url("/menus/"));
        assertEquals(Syncer.Outcome.UPDATED, third.outcome(), third.message());
        assertEquals(1, third.deleted());
        assertFalse(Files.exists(fancymenu.resolve("customization/main.txt")));
        assertEquals("new", Files.readString(fancymenu.resolve("customization/other.txt")));
        assertEquals("v2", Files.readString(fancymenu.resolve("listener_instances.txt")));
    }

    @Test
    void refusesAForeignSignatureAndAnOlderSerial() throws Exception {
        // A freshly generated pair, so this signature cannot verify against KEYS' public key used
        // by sync.
        publish(1, 1, keys().getPrivate(), "a.txt", "forged");
        Syncer.Result forged = sync(url("/menus/"));
        assertEquals(Syncer.Outcome.FAILED, forged.outcome());
        assertTrue(forged.message().contains("bad manifest signature"), forged.message());
        assertFalse(Files.exists(config.resolve("fancymenu/a.txt")));

        publish(5, 5, KEYS.getPrivate(), "a.txt", "five");
        assertEquals(Syncer.Outcome.UPDATED, sync(url("/menus/")).outcome());
        // Version 6 is higher but serial 4 is below the installed 5; the refusal shows the serial
        // decides ordering, and the earlier content stays.
        publish(6, 4, KEYS.getPrivate(), "a.txt", "older");
        Syncer.Result older = sync(url("/menus/"));
        assertEquals(Syncer.Outcome.FAILED, older.outcome());
        assertTrue(older.message().contains("older than the installed one"), older.message());
        assertEquals("five", Files.readString(config.resolve("fancymenu/a.txt")));
    }

    @Test
    void fallsBackWhenTheBaseHostFails() throws Exception {
        publish(1, 1, KEYS.getPrivate(), "a.txt", "from the fallback");
        // No context is registered for /missing/, so the base URL gets 404 and only
        // cfg.fallbackUrl, which points at /menus/, can serve the release.
        Syncer.Result result = sync(url("/missing/"));
        assertEquals(Syncer.Outcome.UPDATED, result.outcome(), result.message());
        assertEquals("from the fallback", Files.readString(config.resolve("fancymenu/a.txt")));
    }

    /** As SCMenusPreLaunch builds it, with this test's key and CDN. */
    Syncer.Result sync(String baseUrl) {
        Syncer.Config cfg = new Syncer.Config();
        cfg.baseUrl = baseUrl;
        cfg.fallbackUrl = url("/menus/");
        cfg.fancymenuDir = config.resolve("fancymenu");
        cfg.stateDir = config.resolve("sc-menus-cliente");
        // getEncoded on a public key gives its X.509 encoding, passed as Base64 text just as a
        // config string would hold it.
        cfg.publicKey = Manifest.publicKey(Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
        cfg.http = new Http(4000, 8000, true);
        return new Syncer(cfg).run();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves a manifest of the given path and content pairs, signed with {@code key}, and their objects. */
    void publish(long version, long serial, PrivateKey key, String... pathsAndContents) throws GeneralSecurityException {
        StringBuilder files = new StringBuilder();
        // Steps by two over path and content pairs; for "a.txt", "five" the object is stored under
        // the lowercase hex SHA-256 of the UTF-8 bytes of "five".
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            byte[] content = pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
            served.put("obj/" + sha + ".bin", content);
            files.append(i == 0 ? "" : ",").append("{\"path\":\"").append(pathsAndContents[i])
                    .append("\",\"sha256\":\"").append(sha).append("\",\"size\":").append(content.length).append('}');
        }
        served.put(Syncer.MANIFEST_NAME, envelope("{\"format\":1,\"version\":" + version + ",\"serial\":" + serial
                + ",\"files\":[" + files + "]}", key));
    }

    static byte[] envelope(String manifest, PrivateKey key) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        // The signature covers Manifest.SIGN_CONTEXT followed by the exact manifest text; the text
        // is then embedded as a JSON string, so the reader must unescape it to those same
        // characters before verifying.
        signer.update((Manifest.SIGN_CONTEXT + manifest).getBytes(StandardCharsets.UTF_8));
        // The envelope has the form {"format":1,"manifest":"<escaped
        // manifest>","signature":"<Base64 signature>"}.
        StringBuilder json = new StringBuilder("{\"format\":1,\"manifest\":");
        Json.quote(json, manifest);
        json.append(",\"signature\":\"").append(Base64.getEncoder().encodeToString(signer.sign())).append("\"}");
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    static KeyPair keys() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception so keys() can initialise the static KEYS field.
            throw new IllegalStateException(e);
        }
    }
}
