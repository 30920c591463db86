package es.fentario.menus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Validación de paths relativos que se van a escribir dentro de una carpeta
 * base.
 */
final class SafePaths {
    static final int MAX_LENGTH = 240;
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9_.\\-]{1,100}");
    private static final Pattern RESERVED = Pattern.compile("(con|prn|aux|nul|com[0-9]|lpt[0-9])(\\..*)?");

    private SafePaths() {
    }

    /**
     * Valida un path relativo: no vacío, de hasta {@link #MAX_LENGTH}
     * caracteres, sin '/' al principio ni al final, con segmentos de
     * caracteres permitidos, sin segmentos "." o "..", sin segmentos que
     * terminen en '.' y sin nombres reservados de Windows (CON, PRN, ...).
     *
     * @throws IllegalArgumentException Si no se cumple alguna de las reglas
     */
    static void check(String rel) {
        // A null or empty path, or one longer than 240 characters, is rejected before it is split.
        if (rel == null || rel.isEmpty() || rel.length() > MAX_LENGTH) throw bad(rel, "empty or too long");
        if (rel.startsWith("/") || rel.endsWith("/")) throw bad(rel, "leading or trailing '/'");
        // With limit -1, split keeps empty segments, so "a//b" fails the pattern on its empty
        // segment instead of being silently collapsed.
        for (String seg : rel.split("/", -1)) {
            if (!SEGMENT.matcher(seg).matches()) throw bad(rel, "illegal segment '" + seg + "'");
            // "." and ".." are made of allowed characters and match SEGMENT, so they need their
            // own test.
            if (seg.equals(".") || seg.equals("..")) throw bad(rel, "dot segment");
            if (seg.endsWith(".")) throw bad(rel, "segment ends with '.'"); // Windows trunca en silencio
            // A reserved name with any extension is rejected too, e.g. "nul.json" and "COM1.txt".
            if (RESERVED.matcher(seg.toLowerCase(Locale.ROOT)).matches()) throw bad(rel, "reserved name");
        }
    }

    /**
     * Resuelve el path y lo devuelve si queda bien dentro de la raíz.
     */
    static Path resolve(Path base, String rel) {
        check(rel);
        Path b = base.toAbsolutePath().normalize();
        Path p = b.resolve(rel).normalize();
        // The path is checked again after normalize. Equality with the base is refused so a path
        // cannot name the base folder itself.
        if (!p.startsWith(b) || p.equals(b)) throw bad(rel, "escapes the base folder");
        return p;
    }

    /**
     * Comprueba que la carpeta existente {@code dir}, con symlinks
     * resueltos, quede dentro de {@code base} y sea una carpeta de verdad.
     */
    static void checkInside(Path base, Path dir) throws IOException {
        if (dir == null) throw new IOException("no existing folder to check");
        // toRealPath resolves symlinks and throws if the folder does not exist. A link pointing
        // outside the base is therefore caught.
        Path realBase = base.toRealPath();
        Path real = dir.toRealPath();
        if (!real.startsWith(realBase))
            throw new IOException("refusing folder outside " + realBase + ": " + dir + " -> " + real);
        if (!Files.isDirectory(real, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("not a folder: " + dir);
    }

    private static IllegalArgumentException bad(String rel, String why) {
        // Shown paths are cut to 80 characters to keep the message short.
        String shown = rel == null ? "null" : rel.length() > 80 ? rel.substring(0, 80) + "..." : rel;
        return new IllegalArgumentException("unsafe path '" + shown + "': " + why);
    }
}
