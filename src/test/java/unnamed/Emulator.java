package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import g1000.CG1000;

import static org.junit.Assert.assertTrue;

/** Runs CG1000 in-process in MicroEmulator, as its Headless front end does, and drives its keys. */
final class Emulator {
    /**
     * Shared by every start, so later MIDlet instances keep the in-memory record store.
     */
    private static Common common;
    static CG1000 midlet;
    static GameEngine engine;

    /** The running MIDlet's engine at its menu, starting the MIDlet when none runs. */
    static synchronized GameEngine engine() {
        if (engine == null) {
            start();
        }
        home();
        return engine;
    }

    /** Starts a new instance of the MIDlet, on the same record store as before. */
    static synchronized void start() {
        if (common == null) {
            common = new Common(new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return component;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            });
            // The memory record store lasts for the JVM's lifetime and is never written to disk.
            common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "g1000.CG1000")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        }
        // The previous instance is kept so the wait below can tell the new one from it.
        CG1000 before = (CG1000) CG1000.midlet;
        common.initMIDlet(true);
        waitFor(() -> CG1000.midlet != before && CG1000.midlet != null);
        midlet = (CG1000) CG1000.midlet;
        waitFor(() -> midlet.engine != null && midlet.engine.loadProgress == 100);
        engine = midlet.engine;
        // Keys are only pressed once the canvas is the current screen.
        waitFor(() -> CG1000.getDisplay(midlet).getCurrent() == engine);
        // With no hold between moves, rounds run as fast as the loop ticks.
        engine.pace = 0;
    }

    /** Leaves whatever screen or question is open for the menu. */
    static void home() {
        // 0 backs out one level at a time. During bidding it passes and at passing it concedes, so
        // several presses may be needed.
        for (int i = 0; i < 20 && engine.screen != GameEngine.MENU; i++) {
            press(Canvas.KEY_NUM0);
            sleep(100);
        }
        assertTrue("back at the menu", engine.screen == GameEngine.MENU);
    }

    /**
     * Another engine on the running MIDlet's classes and store; the test runs its loop, tick by
     * tick. It has the first-run rules but no redeals (stage 400), with the given rules toggled,
     * and the first-run seats: one human (seat 0), computers 2 and 3.
     */
    static GameEngine detached(int... toggled) {
        if (engine == null) {
            start();
        }
        GameEngine detached = new GameEngine();
        // load runs on this thread and starts this engine's own AiThreads. No loop thread is
        // started, so only tick moves this engine on.
        detached.load();
        detached.pace = 0;
        detached.rules.initDefaults();
        detached.rules.setValueAt(4, 0);
        detached.rules.resetTimers();
        detached.rules.initFlags();
        for (int rule : toggled) {
            detached.rules.toggle(rule);
        }
        return detached;
    }

    /** A detached engine dealt by dealer under rule 200 at 1000: the others pass, so the opener declares. */
    static GameEngine declarer(int dealer, int... toggled) {
        GameEngine detached = detached(toggled);
        detached.rules.toggle(200);
        detached.rules.setValueAt(6, 1000);
        return deal(detached, dealer);
    }

    /** Starts a new game on a detached engine and deals its first round with the given dealer. */
    static GameEngine deal(GameEngine detached, int dealer) {
        // FIRE at the menu picks row 0, New game, whether or not a game is saved.
        key(detached, detached.getKeyCode(Canvas.FIRE));
        // New game zeroes config, so the dealer is set after it and before the tick that deals.
        detached.config[5] = dealer;
        detached.tick();
        return detached;
    }

    /** Presses a key on a detached engine and runs one tick. */
    static void key(GameEngine detached, int keyCode) {
        detached.keyPressed(keyCode);
        detached.tick();
    }

    /** Ticks a detached engine until the condition holds. */
    static void tickUntil(GameEngine detached, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // 500 ticks bound a wait for a state that never comes.
            assertTrue("never reached", i < 500);
            detached.tick();
        }
    }

    /** Card index (suit - 1) * 6 + rank, rank 0 to 5 for 9, J, Q, K, 10, A. */
    static int card(int suit, int rank) {
        return (suit - 1) * 6 + rank;
    }

    /** Swaps the wanted cards into player p's hand, giving p's others their places. */
    static void give(GameEngine detached, int p, int... wanted) {
        place(detached, 1, p + 1, wanted);
    }

    /** Swaps the wanted cards to primary and owner, giving the cards there theirs. */
    static void place(GameEngine detached, int primary, int owner, int... wanted) {
        // A sorted copy for binarySearch; the caller's array is left unchanged.
        wanted = wanted.clone();
        Arrays.sort(wanted);
        for (int i : wanted) {
            Entity card = detached.cards.get(i);
            // Stops once the card is in place. If no unwanted card sits at the target, the card
            // stays where it was.
            for (int j = 0; j < 24 && !(card.getPrimary() == primary && card.getSecondary() == owner); j++) {
                Entity other = detached.cards.get(j);
                if (other.getPrimary() == primary && other.getSecondary() == owner && Arrays.binarySearch(wanted, j) < 0) {
                    other.setPrimaryAndSecondary(card.getPrimary(), card.getSecondary());
                    card.setPrimaryAndSecondary(primary, owner);
                }
            }
        }
    }

    static void action(int gameAction) {
        press(engine.getKeyCode(gameAction));
    }

    /** Presses a key and waits until the engine's loop has taken it. */
    static void press(int keyCode) {
        engine.keyPressed(keyCode);
        // tick clears key before acting on it; the pause lets that tick finish.
        waitFor(() -> engine.key == 0);
        sleep(60);
    }

    /** Picks menu row item (GameEngine.MENU_ITEMS) from the menu. */
    static void menu(int item) {
        // Without a saved game Continue is not listed, so every later item sits one row up.
        int row = item - (engine.saved || item == 0 ? 0 : 1);
        while (engine.cursor != row) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    static void waitFor(BooleanSupplier condition) {
        // Each wait gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
