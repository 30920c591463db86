package es.fentario.menus;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Se corre antes de que exista el menú principal.
 *
 * <p>La sincronización corre en un thread daemon; el thread principal lo
 * espera un tiempo acotado. Si no llega a terminar, se frena la instalación
 * y el juego arranca con las pantallas que ya están instaladas.
 */
public final class SCMenusPreLaunch implements PreLaunchEntrypoint {
    // Endpoints del CDN de pantallas; DIRECT_URL es el respaldo.
    static final String BASE_URL = "https://cdn.menus.example/menus/";
    static final String DIRECT_URL = "https://origin.menus.example/menus/";
    /**
     * Clave pública Ed25519 (SPKI en base64) con la que se verifican los
     * manifests firmados por el operador.
     */
    static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAg//Ejr6eh0GqXHEC9Z3BTg8Aor7tu/27J9RmnbJSFsE=";

    private static final Logger LOG = LoggerFactory.getLogger("SC Menus");

    @Override
    public void onPreLaunch() {
        try {
            FabricLoader loader = FabricLoader.getInstance();
            // Without FancyMenu there is nothing to write screens into, so nothing is fetched.
            if (!loader.isModLoaded("fancymenu")) {
                LOG.info("[SC Menus] FancyMenu is not installed, screens not synced");
                return;
            }
            Path config = loader.getConfigDir();
            Syncer.Config cfg = new Syncer.Config();
            cfg.baseUrl = BASE_URL;
            cfg.fallbackUrl = DIRECT_URL;
            cfg.fancymenuDir = config.resolve("fancymenu");
            cfg.stateDir = config.resolve("sc-menus-cliente");
            // Si existe el archivo "desactivado" en la carpeta de estado, no
            // se sincroniza nada.
            if (Files.exists(cfg.stateDir.resolve("desactivado"))) {
                LOG.info("[SC Menus] disabled by config/sc-menus-cliente/desactivado, screens not synced");
                return;
            }
            cfg.publicKey = Manifest.publicKey(PUBLIC_KEY);
            cfg.debug = LOG::debug;

            // Daemon: el thread no retiene la JVM al salir.
            Syncer.Result[] out = new Syncer.Result[1];
            Syncer syncer = new Syncer(cfg);
            // The worker stores its result in the one-element array, since a lambda cannot assign
            // a local variable. A null slot after join means no result arrived.
            Thread worker = new Thread(() -> out[0] = syncer.run(), "SC Menus sync");
            worker.setDaemon(true);
            worker.start();
            // The wait is the sync budget plus a 15 s margin, so the game start is delayed by a
            // bounded amount.
            worker.join(cfg.bigBudgetMs + 15_000);
            Syncer.Result r = out[0];
            // Sin resultado: el join terminó por tiempo. Se frena la
            // instalación y el juego arranca con lo que hay.
            if (r == null) {
                syncer.stopInstalling();
                LOG.warn("[SC Menus] screens sync still running after {} s, starting the game with the current screens",
                        (cfg.bigBudgetMs + 15_000) / 1000);
            } else if (r.outcome() == Syncer.Outcome.FAILED)
                LOG.warn("[SC Menus] {}", r.message());
            else
                LOG.info("[SC Menus] {}", r.message());
        } catch (Throwable t) {
            // Cualquier error deja las pantallas actuales.
            LOG.warn("[SC Menus] screens not updated, keeping the current ones: {}", t.toString());
        }
    }
}
