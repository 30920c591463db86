package es.fentario.menus;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Manifest firmado con Ed25519 por el operador, el único que tiene la clave
 * privada. La clave pública va embebida en el código; sin la privada nadie
 * puede reemplazar ninguna pantalla.
 *
 * <p>Formato del sobre:
 * {@code {"format":1,"manifest":"<JSON del manifest como string>","signature":"<base64>"}}
 */
final class Manifest {
    /** Prefijo de contexto que se antepone al manifest al firmar. */
    static final String SIGN_CONTEXT = "sc-menus-manifest-v1\n";

    /**
     * The worst accepted sum is 50,000 × 128 MiB ≈ 6.7e12 bytes, well inside a long. The total
     * below cannot overflow before it is compared.
     */
    static final int MAX_FILES = 50_000;
    static final long MAX_FILE_SIZE = 128L * 1024 * 1024;
    static final long MAX_TOTAL_SIZE = 2048L * 1024 * 1024;

    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    record Entry(String path, String sha256, long size) {
    }

    final long version, serial;
    final List<Entry> files;

    private Manifest(long version, long serial, List<Entry> files) {
        this.version = version;
        this.serial = serial;
        this.files = files;
    }

    /** La clave embebida. Clave inválida acá es un error de preparación: no se actualiza nada. */
    static PublicKey publicKey(String spkiBase64) {
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(spkiBase64)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("bad embedded public key", e);
        }
    }

    /**
     * Valida el sobre completo: versión del formato, firma Ed25519 sobre
     * {@code SIGN_CONTEXT + manifest-json}, y SOLO después, ya
     * con firma válida, la estructura del manifest.
     */
    static Manifest parseSigned(byte[] envelopeBytes, PublicKey key) throws GeneralSecurityException {
        // Only the outer envelope is parsed before verification. The manifest stays an opaque
        // string until the signature over it checks out.
        Map<String, Object> env = Json.obj(Json.parse(new String(envelopeBytes, StandardCharsets.UTF_8)), "envelope");
        if (Json.lng(env.get("format"), "format") != 1) throw new IllegalArgumentException("unknown envelope format");
        String inner = Json.str(env.get("manifest"), "manifest");
        byte[] sig;
        try {
            sig = Base64.getDecoder().decode(Json.str(env.get("signature"), "signature"));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("signature is not base64");
        }
        var verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(key);
        // The signed bytes are the context prefix followed by the exact UTF-8 of the manifest
        // string. A signature made for other data without this prefix does not verify here.
        verifier.update(SIGN_CONTEXT.getBytes(StandardCharsets.UTF_8));
        verifier.update(inner.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(sig)) throw new GeneralSecurityException("bad manifest signature");
        // The text parsed is the same string that was verified, so no re-serialization can change
        // what was signed.
        return parseInner(inner);
    }

    private static Manifest parseInner(String inner) {
        Map<String, Object> m = Json.obj(Json.parse(inner), "manifest");
        if (Json.lng(m.get("format"), "format") != 1) throw new IllegalArgumentException("unknown manifest format");
        long version = Json.lng(m.get("version"), "version");
        long serial = Json.lng(m.get("serial"), "serial");
        List<Object> raw = Json.arr(m.get("files"), "files");
        // An empty file list is rejected along with an oversized one.
        if (raw.isEmpty() || raw.size() > MAX_FILES)
            throw new IllegalArgumentException("file count out of range: " + raw.size());

        List<Entry> files = new ArrayList<>(raw.size());
        // Topes de tamaño por archivo y en total; las rutas duplicadas
        // (sin distinguir mayúsculas) se rechazan.
        Set<String> seen = new HashSet<>();
        long total = 0;
        for (Object o : raw) {
            Map<String, Object> f = Json.obj(o, "file");
            String path = Json.str(f.get("path"), "path");
            String sha = Json.str(f.get("sha256"), "sha256");
            long size = Json.lng(f.get("size"), "size");
            SafePaths.check(path);
            if (!SHA256.matcher(sha).matches()) throw new IllegalArgumentException("bad sha256 for " + path);
            if (size < 0 || size > MAX_FILE_SIZE) throw new IllegalArgumentException("bad size for " + path);
            // Paths are compared lowercased, so entries differing only in case are rejected. On a
            // case-insensitive file system they would name one file.
            if (!seen.add(path.toLowerCase(Locale.ROOT)))
                throw new IllegalArgumentException("duplicate path " + path);
            total += size;
            files.add(new Entry(path, sha, size));
        }
        if (total > MAX_TOTAL_SIZE) throw new IllegalArgumentException("screen set too big: " + total);
        // "a.json" y "a.json/b" no pueden vivir juntos: un path no puede ser
        // a la vez archivo y carpeta.
        for (var e : files) {
            String p = e.path.toLowerCase(Locale.ROOT);
            // The loop starts past index 0 because check() forbids a leading '/'. For "a/b/c.json"
            // it looks up "a" and "a/b".
            for (int i = p.indexOf('/'); i > 0; i = p.indexOf('/', i + 1)) {
                if (seen.contains(p.substring(0, i)))
                    throw new IllegalArgumentException("path is both file and folder: " + p.substring(0, i));
            }
        }
        return new Manifest(version, serial, Collections.unmodifiableList(files));
    }
}
