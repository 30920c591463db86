package es.fentario.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JSON codec under the state file, and the rules that refuse a path. */
class RulesTest {
    @TempDir
    Path dir;

    @Test
    void stateRoundTripsThroughJson() throws Exception {
        State state = new State();
        state.version = 3;
        state.serial = 7;
        state.managed.add("customization/main.txt");
        String odd = "quote\" back\\slash tab\t new\nline \u0001 ñ €";
        state.cache.put(odd, new State.Cached(12, 1_700_000_000_000L, "ab"));
        Path file = dir.resolve("estado.json");
        state.save(file);

        State loaded = State.load(file);
        assertEquals(3, loaded.version);
        assertEquals(7, loaded.serial);
        assertEquals(List.copyOf(state.managed), List.copyOf(loaded.managed));
        assertEquals(state.cache, loaded.cache);
    }

    @Test
    void jsonRefusesMalformedInput() throws Exception {
        for (String bad : List.of("{\"a\":1,}", "[1 2]", "\"open", "tru", "01", "{\"a\":1} x", "{a:1}", "\"\\q\"", ""))
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        assertThrows(IllegalArgumentException.class, () -> Json.lng(Json.parse("1.5"), "n"));
        assertThrows(IllegalArgumentException.class, () -> Json.obj(Json.parse("[]"), "o"));
        assertEquals(-12L, Json.lng(Json.parse(" -12 "), "n"));

        // A state that can't be read starts over
        Path file = dir.resolve("estado.json");
        Files.writeString(file, "{\"version\":2,");
        assertEquals(-1, State.load(file).version);
    }

    @Test
    void unsafePathsAreRefused() {
        for (String bad : List.of("../x", "a/../b", "a/./b", "/a", "a/", "con.txt", "a/LPT1", "a b", "dot.", ""))
            assertThrows(IllegalArgumentException.class, () -> SafePaths.check(bad), bad);
        SafePaths.check("customization/main-menu_1.txt");
    }

    @Test
    void manifestRefusesCaseDuplicatesAndFileFolderClashes() throws Exception {
        String sha = "0".repeat(64);
        for (String[] paths : List.of(new String[] {"Main.txt", "main.txt", "duplicate path"},
                new String[] {"a.json", "a.json/b", "both file and folder"})) {
            String manifest = "{\"format\":1,\"version\":1,\"serial\":1,\"files\":["
                    + "{\"path\":\"" + paths[0] + "\",\"sha256\":\"" + sha + "\",\"size\":1},"
                    + "{\"path\":\"" + paths[1] + "\",\"sha256\":\"" + sha + "\",\"size\":1}]}";
            var e = assertThrows(IllegalArgumentException.class, () -> Manifest.parseSigned(
                    SyncerTest.envelope(manifest, SyncerTest.KEYS.getPrivate()), SyncerTest.KEYS.getPublic()));
            assertTrue(e.getMessage().contains(paths[2]), e.getMessage());
        }
    }
}
