/*
 * Stand-in for Fabric Loader (served by no registry here): only the members the mods call. The loaded mods
 * are the fabric.mod.json files on the classpath; the game directory is the working directory.
 */
package net.fabricmc.loader.api;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;
import org.slf4j.LoggerFactory;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** What the loader reads of a fabric.mod.json. */
    private record Mod(String id, String version, Map<String, List<String>> entrypoints) {
    }

    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (Reader in = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    Mod mod = new Gson().fromJson(in, Mod.class);
                    mods.put(mod.id(), mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LoggerFactory.getLogger("Fabric Loader").info("Loading {} mods: {}", mods.size(),
                mods.values().stream().map(mod -> mod.id() + " " + mod.version()).toList());
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Only ids found in fabric.mod.json files on the classpath count, unlike Fabric Loader, which
     * also reports built-in ids such as minecraft and java as loaded.
     */
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        Mod mod = mods.get(id);
        if (mod == null) return Optional.empty();
        Version version = mod::version;
        ModMetadata metadata = () -> version;
        return Optional.of(() -> metadata);
    }

    /** A new instance of every class that the mods list under this entrypoint, in load order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (Mod mod : mods.values()) {
            if (mod.entrypoints() == null) continue;
            for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
                try {
                    entrypoints.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    // A class that cannot be built gives IllegalStateException here, where Fabric
                    // Loader throws its own EntrypointException.
                    throw new IllegalStateException("could not create " + key + " entrypoint " + className, e);
                }
            }
        }
        return entrypoints;
    }

    public Path getGameDir() {
        return Path.of("").toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
