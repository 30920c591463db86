package es.fentario.menus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Estado persistido: la versión aplicada, las rutas que el mod considera
 * propias, y el caché con el que evitar volver a hashear los archivos.
 */
final class State {
    static final long MAX_BYTES = 32L * 1024 * 1024;

    /** Entrada del caché: tamaño y mtime del archivo junto con su SHA-256. */
    record Cached(long size, long mtime, String sha256) {
    }

    /**
     * -1 is the value kept when there is no state file or it cannot be read.
     */
    long version = -1, serial = -1;
    final Set<String> managed = new LinkedHashSet<>();
    final Map<String, Cached> cache = new LinkedHashMap<>();

    static State load(Path file) {
        var st = new State();
        // A missing state file yields an empty state, with no error.
        if (!Files.isRegularFile(file)) return st;
        try {
            // Un estado demasiado grande no se lee: se vuelve a empezar.
            // Perder el caché solo cuesta hashear de vuelta.
            if (Files.size(file) > MAX_BYTES) return st;
            Map<String, Object> m = Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8)), "state");
            st.version = Json.lng(m.get("version"), "version");
            st.serial = Json.lng(m.get("serial"), "serial");
            for (Object o : Json.arr(m.get("managed"), "managed")) {
                String p = Json.str(o, "managed path");
                // One bad managed path throws, and the catch below discards the whole state.
                SafePaths.check(p);
                st.managed.add(p);
            }
            for (var e : Json.obj(m.get("cache"), "cache").entrySet()) {
                List<Object> v = Json.arr(e.getValue(), "cache entry");
                // Malformed cache entries are skipped one by one. The rest of the state is kept.
                if (v.size() != 3) continue;
                st.cache.put(e.getKey(),
                        new Cached(Json.lng(v.get(0), "size"), Json.lng(v.get(1), "mtime"), Json.str(v.get(2), "sha")));
            }
            return st;
        } catch (RuntimeException | IOException e) {
            // Un estado ilegible nunca bloquea: se empieza de cero.
            return new State();
        }
    }

    /**
     * Persiste el estado en disco: escribe un archivo .tmp y lo mueve
     * encima del archivo final.
     */
    void save(Path file) throws IOException {
        // The initial capacity assumes about 160 characters per managed path. It only sizes the
        // buffer.
        var json = new StringBuilder(64 + managed.size() * 160).append("{\"format\":1,\"version\":").append(version)
                .append(",\"serial\":").append(serial).append(",\"managed\":[");
        boolean first = true;
        for (String p : managed) {
            if (!first) json.append(',');
            first = false;
            json.append('\n');
            Json.quote(json, p);
        }
        json.append("],\"cache\":{");
        first = true;
        for (var e : cache.entrySet()) {
            if (!first) json.append(',');
            first = false;
            json.append('\n');
            Json.quote(json, e.getKey());
            json.append(":[").append(e.getValue().size()).append(',').append(e.getValue().mtime()).append(',');
            Json.quote(json, e.getValue().sha256());
            json.append(']');
        }
        json.append("}}\n");
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // A .tmp left by an interrupted save is removed first, since CREATE_NEW fails if the file
        // exists.
        Files.deleteIfExists(tmp);
        Files.writeString(tmp, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        // The state file is replaced only after the new content is fully written. A failed write
        // leaves the previous file in place.
        moveReplace(tmp, file);
    }

    /**
     * ATOMIC_MOVE donde el sistema de archivos lo soporta; si no, un move
     * con REPLACE_EXISTING.
     */
    static void moveReplace(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Without atomic move, a crash during the move can leave the target missing or
            // partial. load then starts from an empty state.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
