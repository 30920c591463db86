package es.fentario.menus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Downloads the FancyMenu screens as a diff: one signed manifest lists every
 * file and its SHA-256, content is stored by hash under obj/.
 *
 *  - Files land in staging first and are then moved into place one by one.
 *  - estado.json is committed after everything lands.
 *  - A FileLock makes two simultaneous launches safe; the loser just skips.
 */
final class Syncer {

    static final String MANIFEST_NAME = "manifiesto.json";
    /**
     * 12 MiB = 12,582,912 bytes.
     */
    static final long MAX_MANIFEST_BYTES = 12L * 1024 * 1024;
    static final String VERSION_FILE = "listener_instances.txt";

    /** What happened; the caller turns this into a chat line, never a crash. */
    record Result(Outcome outcome, long version, int downloaded, int deleted,
                  String message) {}

    enum Outcome { UP_TO_DATE, UPDATED, BACKGROUND, FAILED, SKIPPED }

    static final class Config {
        String baseUrl;      // with trailing slash
        /** Fallback host, used when baseUrl is unreachable. null disables the fallback. */
        String fallbackUrl;
        PublicKey publicKey;
        Path fancymenuDir;
        Path stateDir;
        Http http = new Http(4000, 8000, false);
        long normalBudgetMs = 20000;
        long bigBudgetMs = 90000;
        long bigDownloadBytes = 10 * 1024 * 1024;
        /**
         * 1,800,000 ms = 30 min.
         */
        long backgroundCapMs = 30 * 60 * 1000; // background downloads give up after this
        int threads = 5;
        Consumer<String> debug = s -> {};
    }

    private final Config cfg;
    private final Path stateFile;
    private final Path staging;

    // Host that served the manifest; objects are downloaded from the same one.
    private volatile String activeBase;
    // The download phase's worker pool, so the lock can be held until it finishes.
    private volatile ExecutorService pool;
    // Set once the game is stopping: from then on nothing is installed.
    private volatile boolean tooLate;

    /** Called when the game is stopping; no further files are installed. */
    void stopInstalling() {
        tooLate = true;
    }

    Syncer(Config cfg) {
        this.cfg = cfg;
        this.stateFile = cfg.stateDir.resolve("estado.json");
        this.staging = cfg.stateDir.resolve("descargas");
    }

    /** Never throws: failures come back as a FAILED result. */
    Result run() {
        long start = System.nanoTime();
        FileChannel ch = null;
        try {
            Files.createDirectories(cfg.stateDir);
            SafePaths.checkInside(cfg.stateDir.getParent(), cfg.stateDir);
            ch = FileChannel.open(cfg.stateDir.resolve(".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock; nothing waits.
            FileLock lock = ch.tryLock();
            if (lock == null) {
                return new Result(Outcome.SKIPPED, -1, 0, 0,
                        "another game instance is syncing the screens, skipped");
            }
            return locked(start);
        } catch (Exception e) {
            return new Result(Outcome.FAILED, -1, 0, 0,
                    "screens not updated, keeping the current ones: " + describe(e));
        } finally {
            // Runs on every return path; if a background pool is still running, the lock outlives
            // this call.
            releaseWhenIdle(ch);
        }
    }

    /** The lock must live as long as the download pool: after a background
     *  verdict another instance would otherwise race us writing the same files.
     *  A helper thread waits for the pool and then releases the lock, so the
     *  caller is not blocked. */
    private void releaseWhenIdle(FileChannel ch) {
        if (ch == null) return;
        // Local copy of the volatile so the check and the helper thread see the same pool.
        ExecutorService pool = this.pool;
        if (pool == null || pool.isTerminated()) {
            closeQuietly(ch);
            return;
        }
        Thread t = new Thread(() -> {
            try {
                // Default wait is 30 min + 60 s; the lock is released even if downloads have not
                // finished by then.
                pool.awaitTermination(cfg.backgroundCapMs + 60_000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } finally {
                closeQuietly(ch);
            }
        }, "SC Menus lock");
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(FileChannel ch) {
        try {
            ch.close();
        } catch (IOException ignored) {
            // best effort: the OS drops the lock at process exit anyway
        }
    }

    private Result locked(long start) throws Exception {
        State st = State.load(stateFile);
        Path fm = cfg.fancymenuDir.toAbsolutePath().normalize();

        Manifest m;
        try {
            m = fetchManifest(cfg.baseUrl, start);
        } catch (Exception primary) {
            if (cfg.fallbackUrl == null) throw primary;
            cfg.debug.accept("main host failed (" + primary + "), trying the direct route");
            try {
                m = fetchManifest(cfg.fallbackUrl, start);
            } catch (Exception second) {
                primary.addSuppressed(second);
                // The fallback's failure is kept as a suppressed exception.
                throw primary; // report the main host's failure
            }
        }
        // An equal serial is accepted so the same manifest can be rechecked on every start; only a
        // strictly lower serial is refused, and the state is left untouched.
        if (m.serial < st.serial) {
            return new Result(Outcome.FAILED, m.version, 0, 0,
                    "refusing published manifest (serial " + m.serial
                            + ") older than the installed one (" + st.serial
                            + "), keeping screens v" + st.version);
        }

        // Verify the installed files and see what is missing.
        Map<String, State.Cached> cache = new LinkedHashMap<>();
        List<Manifest.Entry> need = new ArrayList<>();
        Set<String> newPaths = new LinkedHashSet<>();
        Set<String> newLower = new HashSet<>();
        for (Manifest.Entry e : m.files) {
            newPaths.add(e.path());
            newLower.add(e.path().toLowerCase(Locale.ROOT));
            Path target = SafePaths.resolve(fm, e.path());
            BasicFileAttributes a;
            try {
                a = Files.readAttributes(target, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException ex) {
                need.add(e);
                continue;
            }
            // Read with NOFOLLOW_LINKS, so a symbolic link or directory at a target path counts as
            // missing and is replaced.
            if (!a.isRegularFile() || a.size() != e.size()) {
                need.add(e);
                continue;
            }
            long mtime = a.lastModifiedTime().toMillis();
            // Skip re-hashing when size and mtime match the cached entry.
            State.Cached c = st.cache.get(e.path());
            // Reuses the cached hash only when size and mtime both match; a rewrite that keeps
            // both unchanged is not detected.
            String sha = (c != null && c.size() == a.size() && c.mtime() == mtime)
                    ? c.sha256() : sha256(target);
            if (sha.equals(e.sha256())) {
                cache.put(e.path(), new State.Cached(a.size(), mtime, sha));
            } else {
                need.add(e);
            }
        }

        // Previously managed paths no longer in the manifest: either plain
        // deletions or renames that only change letter case.
        List<String> toDelete = new ArrayList<>();
        List<String> caseOnly = new ArrayList<>();
        for (String p : st.managed) {
            if (newPaths.contains(p)) continue;
            (newLower.contains(p.toLowerCase(Locale.ROOT)) ? caseOnly : toDelete).add(p);
        }

        // Everything present and correct: nothing to download.
        if (need.isEmpty()) {
            Set<String> kept = delete(fm, toDelete);
            kept.addAll(deleteCaseVariants(fm, caseOnly, newPaths));
            // Example: 3 plain deletions + 1 case rename with 1 blocked path gives 3 removed.
            int deleted = toDelete.size() + caseOnly.size() - kept.size();
            boolean changed = deleted > 0 || st.version != m.version;
            commit(st, m, newPaths, kept, cache);
            // With an empty keep set, staging is emptied, including objects left by an unfinished
            // background download.
            clearStaging(Set.of());
            return new Result(changed ? Outcome.UPDATED : Outcome.UP_TO_DATE, m.version, 0, deleted,
                    "screens v" + m.version + " up to date (0 downloaded"
                            + (deleted > 0 ? ", " + deleted + " removed" : "")
                            + ", " + m.files.size() + " files checked in " + secs(start) + ")");
        }

        // Phase 1: download the missing objects into staging, deduplicated by hash.
        Map<String, Long> objects = new LinkedHashMap<>();
        // Keyed by hash, so two paths with identical content download once and count once in
        // needBytes.
        for (Manifest.Entry e : need) objects.put(e.sha256(), e.size());
        long needBytes = objects.values().stream().mapToLong(Long::longValue).sum();
        // Example with defaults: more than 10 MiB of distinct objects gets 90 s from start,
        // otherwise 20 s. The manifest fetch already used part of this budget.
        long deadline = start + ms(needBytes > cfg.bigDownloadBytes
                ? cfg.bigBudgetMs : cfg.normalBudgetMs);
        // Workers keep downloading past deadline until this cap (30 min by default).
        long bgDeadline = start + ms(cfg.backgroundCapMs);

        Files.createDirectories(staging);
        SafePaths.checkInside(cfg.stateDir, staging);
        // Keeps only verified objects still needed; stale .bin and leftover .part files from
        // earlier runs go.
        clearStaging(objects.keySet());

        List<String> fetch = new ArrayList<>();
        for (var entry : objects.entrySet()) {
            Path p = staging.resolve(entry.getKey() + ".bin");
            // A background download from an earlier start may already have left this object; it is
            // reused only after rehashing.
            if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)
                    && Files.size(p) == entry.getValue()
                    && sha256(p).equals(entry.getKey())) continue;
            // Size or hash mismatch: removed so the worker writes a fresh copy.
            Files.deleteIfExists(p); // never trust an unverified leftover
            fetch.add(entry.getKey());
        }

        AtomicInteger done = new AtomicInteger();
        if (!fetch.isEmpty()) {
            ExecutorService workers = Executors.newFixedThreadPool(
                    Math.min(cfg.threads, fetch.size()), r -> {
                        Thread t = new Thread(r, "SC Menus download");
                        t.setDaemon(true);
                        return t;
                    });
            // Published before submitting, so releaseWhenIdle in run() sees a live pool and keeps
            // the lock.
            pool = workers;
            List<Future<?>> futures = new ArrayList<>();
            for (String sha : fetch) {
                long size = objects.get(sha);
                futures.add(workers.submit(() -> {
                    download(sha, size, bgDeadline);
                    done.incrementAndGet();
                    return null;
                }));
            }
            // Running tasks continue; shutdown only stops new submissions.
            workers.shutdown(); // workers are daemons: never hold up process exit
            for (Future<?> f : futures) {
                // One shared deadline for all futures; once it has passed, get() with 0 still
                // returns any future that is already complete.
                long left = deadline - System.nanoTime();
                try {
                    f.get(Math.max(0, left), TimeUnit.NANOSECONDS);
                } catch (TimeoutException ex) {
                    // Budget exhausted: workers keep downloading in the background and
                    // leave the verified objects in staging for the next start.
                    return new Result(Outcome.BACKGROUND, m.version, 0, 0,
                            "screens v" + m.version + " not installed yet: "
                                    + done.get() + "/" + fetch.size() + " files downloaded in "
                                    + secs(start) + ", the rest keeps downloading in the background"
                                    + " and installs on the next start (keeping "
                                    + (st.version >= 0 ? "v" + st.version : "the current screens") + ")");
                } catch (ExecutionException ex) {
                    // Fail fast: stop the other downloads and let them clean up their .part files.
                    workers.shutdownNow();
                    // shutdownNow interrupts the workers; download() stops retrying on interrupt
                    // and deletes its .part file.
                    workers.awaitTermination(5, TimeUnit.SECONDS);
                    return new Result(Outcome.FAILED, m.version, 0, 0,
                            "screens v" + m.version + " not installed, keeping the current ones: "
                                    + describe(ex.getCause()));
                }
            }
        }

        // Checked after every download finished but before anything in fm is touched.
        if (tooLate) {
            return new Result(Outcome.BACKGROUND, m.version, 0, 0,
                    "screens v" + m.version + " downloaded too late, they install on the next start");
        }

        // All objects are local and verified: now install them into fm.
        // The version file is installed last.
        Files.createDirectories(fm);
        Set<String> kept = delete(fm, toDelete);

        // List.sort is stable, so the other entries keep manifest order and only VERSION_FILE
        // moves to the end (false sorts before true). It is therefore written only after every
        // other file landed.
        need.sort((a, b) -> Boolean.compare(
                a.path().equals(VERSION_FILE), b.path().equals(VERSION_FILE)));
        int installed = 0;
        try {
            // Each directory is checked and created once per install run, not once per file.
            Set<Path> checkedDirs = new HashSet<>();
            for (Manifest.Entry e : need) {
                Path target = SafePaths.resolve(fm, e.path());
                Path dir = target.getParent();
                // A symlinked archive path would redirect later target writes; check the
                // deepest parent already present, then the newly created level as well.
                if (checkedDirs.add(dir)) {
                    SafePaths.checkInside(fm, existingAncestor(dir));
                    Files.createDirectories(dir);
                    SafePaths.checkInside(fm, dir);
                }
                if (Files.isSymbolicLink(target)) { // never write through a symbolic link
                    throw new IOException("refusing symbolic link " + target);
                }
                // A unique same-folder temp keeps the final rename atomic and prevents
                // two instances from sharing one temp name.
                Path tmp = Files.createTempFile(dir, target.getFileName() + ".", ".scmenus-tmp");
                try {
                    Files.copy(staging.resolve(e.sha256() + ".bin"), tmp, StandardCopyOption.REPLACE_EXISTING);
                    State.moveReplace(tmp, target);
                } finally {
                    // After a successful move tmp no longer exists; this only removes it when copy
                    // or move failed.
                    Files.deleteIfExists(tmp);
                }
                BasicFileAttributes a = Files.readAttributes(target,
                        BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                // Records the post-install mtime, so the next start skips rehashing this file.
                cache.put(e.path(), new State.Cached(a.size(), a.lastModifiedTime().toMillis(), e.sha256()));
                installed++;
            }
        } catch (IOException | RuntimeException ex) {
            // Record what was installed so the next start retries the rest. An old
            // path is only forgotten once it was confirmed removed.
            st.managed.removeIf(path -> toDelete.contains(path) && !kept.contains(path));
            // Not-yet-installed paths are recorded too; they are desired anyway and are checked
            // again next time.
            st.managed.addAll(newPaths);
            st.cache.clear();
            st.cache.putAll(cache);
            st.save(stateFile);
            return new Result(Outcome.FAILED, m.version, installed, 0,
                    "screens v" + m.version + " only partly installed (" + installed
                            + "/" + need.size() + "), the next start retries: " + describe(ex));
        }

        // Case-only renames are resolved after installing, so the new name exists when isSameFile
        // compares it. On a case-insensitive filesystem both names are one file and nothing is
        // deleted.
        kept.addAll(deleteCaseVariants(fm, caseOnly, newPaths));
        int deleted = toDelete.size() + caseOnly.size() - kept.size();
        commit(st, m, newPaths, kept, cache);
        clearStaging(Set.of());
        return new Result(Outcome.UPDATED, m.version, installed, deleted,
                "screens v" + m.version + " installed (" + installed + " downloaded, "
                        + deleted + " removed, " + mb(needBytes) + " in " + secs(start) + ")");
    }

    /** Deepest already-existing directory whose real location must stay in fm. */
    private static Path existingAncestor(Path p) {
        while (p != null && !Files.exists(p, LinkOption.NOFOLLOW_LINKS)) p = p.getParent();
        return p;
    }

    private Manifest fetchManifest(String base, long start) throws Exception {
        byte[] env = cfg.http.get(base + MANIFEST_NAME,
                MAX_MANIFEST_BYTES, start + ms(cfg.normalBudgetMs), true);
        Manifest m = Manifest.parseSigned(env, cfg.publicKey);
        // Set only after the signed manifest parsed, so objects come from the host whose manifest
        // was accepted.
        activeBase = base;
        return m;
    }

    private void download(String sha, long size, long deadline)
            throws IOException, NoSuchAlgorithmException {
        IOException last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            // Thread id plus nanoTime keep parallel workers and retries apart, and a retry never
            // appends to a half-written part.
            Path part = staging.resolve(sha + "." + Thread.currentThread().threadId()
                    + "-" + System.nanoTime() + ".part"); // retries never reuse one file
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long n;
                try (OutputStream o = new DigestOutputStream(Files.newOutputStream(part), md)) {
                    n = cfg.http.get(activeBase + "obj/" + sha + ".bin", size, deadline, false, o);
                }
                // HexFormat.of() yields lowercase hex, so manifest hashes must be lowercase to
                // match.
                if (n != size || !HexFormat.of().formatHex(md.digest()).equals(sha)) {
                    throw new IOException("corrupt download of object " + sha.substring(0, 12));
                }
                State.moveReplace(part, staging.resolve(sha + ".bin"));
                return;
            } catch (IOException e) {
                last = e;
                cfg.debug.accept("download " + sha.substring(0, 12) + " attempt " + (attempt + 1) + " failed: " + e);
                // Compared by subtraction, as System.nanoTime() values may wrap. A retry only
                // happens before the deadline and without interrupt.
                if (System.nanoTime() - deadline > 0 || Thread.currentThread().isInterrupted()) break;
            } finally {
                Files.deleteIfExists(part);
            }
        }
        // Never null here: the loop only ends without returning after catching an IOException.
        throw last;
    }

    /** Best-effort removal. Problems never fail a sync (we have files to install);
     *  blocked paths are returned so the ledger keeps retrying for them. */
    private Set<String> delete(Path fm, List<String> paths) {
        Set<String> kept = new LinkedHashSet<>();
        for (String p : paths) {
            try {
                Path t = SafePaths.resolve(fm, p);
                // Missing paths are not added to kept, so they drop out of managed.
                if (!Files.exists(t, LinkOption.NOFOLLOW_LINKS)) continue; // already gone: forget it
                SafePaths.checkInside(fm, t.getParent());
                // Directories and symbolic links are neither deleted nor kept, so they are
                // forgotten too.
                if (!Files.isRegularFile(t, LinkOption.NOFOLLOW_LINKS)) continue;
                Files.delete(t);
                // Prune only truly empty ancestors; if other data is present,
                // the directory is left alone.
                for (Path d = t.getParent(); d != null && d.startsWith(fm) && !d.equals(fm); d = d.getParent()) {
                    try { Files.delete(d); } // fails on a non-empty directory
                    catch (DirectoryNotEmptyException ex) { break; }
                }
            } catch (IOException | RuntimeException e) {
                kept.add(p); // retried on the next sync
                cfg.debug.accept("could not remove " + p + ": " + e);
            }
        }
        return kept;
    }

    /**
     * Collapsing {@code Main.txt} to {@code main.txt} has one downloadable desired path,
     * shared by both names on a case-insensitive filesystem. Deleting the old name is
     * only safe after Java proves that the pre-existing path is not that same file; on a
     * sensitive filesystem {@code Files.exists(Main.txt)} may point to a distinct {@code main.txt}
     * and must remain untouched.
     */
    private Set<String> deleteCaseVariants(Path fm, List<String> paths, Set<String> newPaths) {
        if (paths.isEmpty()) return new LinkedHashSet<>();
        Map<String, String> byLower = new HashMap<>();
        for (String n : newPaths) byLower.put(n.toLowerCase(Locale.ROOT), n);
        List<String> really = new ArrayList<>();
        for (String p : paths) {
            try {
                Path old = SafePaths.resolve(fm, p);
                // Never null: caseOnly only holds paths whose lowercase form is in newPaths. If
                // two new paths differ only in case, the later one in manifest order wins.
                Path now = SafePaths.resolve(fm, byLower.get(p.toLowerCase(Locale.ROOT)));
                if (!Files.exists(old, LinkOption.NOFOLLOW_LINKS)
                        || Files.exists(now, LinkOption.NOFOLLOW_LINKS) && Files.isSameFile(old, now)) {
                    continue;
                }
                really.add(p);
            } catch (IOException | RuntimeException e) {
                cfg.debug.accept("could not compare " + p + ": " + e);
            }
        }
        return delete(fm, really);
    }

    private void commit(State st, Manifest m, Set<String> paths, Set<String> stillToDelete,
                        Map<String, State.Cached> cache) throws IOException {
        st.version = m.version;
        st.serial = m.serial;
        st.managed.clear();
        st.managed.addAll(paths);
        // Blocked deletions stay managed, so the next sync tries again.
        st.managed.addAll(stillToDelete); // paths we could not remove are retried next time
        st.cache.clear();
        st.cache.putAll(cache);
        st.save(stateFile);
    }

    private void clearStaging(Set<String> keep) throws IOException {
        if (!Files.isDirectory(staging, LinkOption.NOFOLLOW_LINKS)) return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(staging)) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                // Strips ".bin" (4 characters) to get the hash.
                if (name.endsWith(".bin") && keep.contains(name.substring(0, name.length() - 4))) continue;
                try { Files.deleteIfExists(p); } catch (IOException e) {
                    cfg.debug.accept("could not clean " + p + ": " + e);
                }
            }
        }
    }

    static String sha256(Path file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[65536];
                // read() returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 always exists
        }
    }

    /**
     * Converts milliseconds to nanoseconds for arithmetic against System.nanoTime().
     */
    private static long ms(long millis) {
        return TimeUnit.MILLISECONDS.toNanos(millis);
    }

    private static String secs(long start) {
        return String.format(Locale.ROOT, "%.1f s", (System.nanoTime() - start) / 1e9);
    }

    private static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private static String describe(Throwable e) {
        if (e == null) return "unknown error";
        String msg = e.getMessage();
        String type = e.getClass().getSimpleName();
        return msg == null || msg.isBlank() ? type : type + ": " + msg;
    }
}
