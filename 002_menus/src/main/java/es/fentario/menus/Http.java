package es.fentario.menus;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.zip.GZIPInputStream;

/**
 * GET mínimo contra el CDN de pantallas: solo HTTPS (HTTP plano únicamente si
 * se permite), sin seguir redirects, cuerpo topado en bytes y con deadline.
 * Usa {@link HttpURLConnection}, sin librerías HTTP externas.
 *
 * <p>El body se descomprime (si llega gzip) y se escribe en streaming, con
 * la revisión del deadline entre cada chunk leído; si se excede, aborta con
 * IOException.
 */
final class Http {
    static final String USER_AGENT = "SC-Menus-Cliente/1.0 (+https://menus.example)";

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowPlainHttp;

    Http(int connectTimeoutMs, int readTimeoutMs, boolean allowPlainHttp) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowPlainHttp = allowPlainHttp;
    }

    /**
     * Body completo en memoria, pensado para respuestas chicas.
     */
    byte[] get(String url, long maxBody, long deadlineNanos, boolean revalidate) throws IOException {
        var out = new ByteArrayOutputStream();
        get(url, maxBody, deadlineNanos, revalidate, out);
        return out.toByteArray();
    }

    /**
     * Copia el body (descomprimido si llegó gzip, topado en {@code maxBody})
     * al {@code out} indicado.
     *
     * @param deadlineNanos Momento (System.nanoTime) en el que hay que cortar.
     *                      El chequeo se dispara en cada lectura, tanto del
     *                      stream de red como del descompresor.
     * @return Número de bytes escritos al {@code out}
     */
    long get(String url, long maxBody, long deadlineNanos, boolean revalidate, OutputStream out) throws IOException {
        // URI.create throws IllegalArgumentException, not IOException, on malformed syntax. A URL
        // with no scheme has a null scheme and is refused here, before any connection is opened.
        URI uri = URI.create(url);
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !(allowPlainHttp && "http".equals(scheme))) {
            throw new IOException("refusing non-HTTPS URL " + url);
        }
        var conn = (HttpURLConnection) uri.toURL().openConnection();
        try {
            // With redirects off, a 3xx reaches the status check below and fails. The request
            // never leaves the requested host.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            // Se acepta gzip; el body se descomprime acá abajo.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            if (revalidate) conn.setRequestProperty("Cache-Control", "no-cache");

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + url);

            // This is -1 when the server sends no length, so the check passes and the read cap in
            // CappedInput is what limits the body.
            long contentLength = conn.getContentLengthLong();
            if (contentLength > maxBody + 64 * 1024) throw new IOException("response too big for " + url);

            // Tope sobre los bytes crudos: maxBody más 64 KiB de margen.
            InputStream in = new CappedInput(conn.getInputStream(), maxBody + 64 * 1024, deadlineNanos);
            // GZIPInputStream reads the gzip header in its constructor, so a body labelled gzip
            // that isn't fails here. Closing body also closes the capped network stream.
            try (InputStream body = "gzip".equalsIgnoreCase(conn.getContentEncoding())
                    ? new GZIPInputStream(in, 64 * 1024) : in) {
                byte[] buf = new byte[64 * 1024];
                long total = 0;
                int r;
                // read returns 0 only for a zero-length buffer, so > 0 stops at end of stream.
                while ((r = body.read(buf)) > 0) {
                    total += r;
                    if (total > maxBody) throw new IOException("response too big for " + url);

                    // Deadline revisado entre chunks.
                    if (System.nanoTime() - deadlineNanos > 0) throw new IOException("time budget exhausted");

                    out.write(buf, 0, r);
                }
                return total;
            }
        } finally {
            // This runs even when a limit throws mid-body, so the connection is never left open.
            conn.disconnect();
        }
    }

    /**
     * Cuenta los bytes leídos del stream crudo y lanza IOException si se
     * pasa del tope o del deadline.
     */
    private static final class CappedInput extends FilterInputStream {
        private final long max, deadlineNanos;
        private long n;

        CappedInput(InputStream in, long max, long deadlineNanos) {
            super(in);
            this.max = max;
            this.deadlineNanos = deadlineNanos;
        }

        /**
         * Every read passes through here, including reads the decompressor makes internally. The
         * deadline therefore also applies while gzip data is being inflated.
         */
        private void account(long r) throws IOException {
            if (r > 0) n += r;
            if (n > max) throw new IOException("response too big");
            if (System.nanoTime() - deadlineNanos > 0) throw new IOException("time budget exhausted");
        }

        @Override
        public int read() throws IOException {
            int c = super.read();
            // End of stream (-1) counts as zero bytes, but the deadline is still checked.
            account(c < 0 ? 0 : 1);
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int r = super.read(b, off, len);
            account(r);
            return r;
        }
    }
}
