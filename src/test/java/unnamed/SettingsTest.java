/*
 * Drives the Rules and Players screens by keys on the shared engine and checks what reaches the
 * record store. It then restarts the MIDlet to see settings and a saved game survive and Continue
 * resume the game, and watches the sound player through a recording proxy. Tests that alter shared
 * settings mostly put them back with initDefaults, initFlags or a second toggle, because the next
 * test meets the same engine.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import g1000.CG1000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.action;
import static unnamed.Emulator.press;

/** The Rules and Players screens, the record store, Continue and the music. */
public class SettingsTest {

    private static int records(GameEngine engine, String key) throws Exception {
        RecordStorage.rsKey = key;
        // engine.storage is passed as the RecordFilter after the static RecordStorage.rsKey is set
        // to key, and the number of records it lets through is returned; rsKey keeps that value
        // afterwards.
        RecordEnumeration records = engine.storage.rs.enumerateRecords(engine.storage, null, false);
        return records.numRecords();
    }

    private static void row(GameEngine engine, int row) {
        // row must be one the cursor can land on, otherwise the loop never ends.
        while (engine.cursor != row) {
            action(Canvas.DOWN);
        }
    }

    @Test
    public void rulesScreenTogglesChangesAndResetsRules() {
        GameEngine engine = Emulator.engine();
        engine.rules.initDefaults();
        Emulator.menu(2);
        // Rows 8 and 9 are rules 200 and 201, rows 20 and 22 rules 500 and 502.
        row(engine, 8);
        // Row 8 is rule 200: FIRE turns it on, and RIGHT, RIGHT, LEFT move its counter one step
        // net, from the default -120 to -119.
        action(Canvas.FIRE);
        action(Canvas.RIGHT);
        action(Canvas.RIGHT);
        action(Canvas.LEFT);
        assertTrue(engine.rules.isBitSet(200));
        assertEquals(-119, engine.rules.getCounter(200));
        row(engine, 22);
        // FIRE on row 22 turns rule 502 off, which shows that it starts on.
        action(Canvas.FIRE);
        assertFalse(engine.rules.isBitSet(502));
        row(engine, 20);
        // KEY_NUM1 resets the rules of a row's group. On row 20 it brings 502 back but leaves rule
        // 200 alone; on row 9 it turns 200 off with its counter back at -120, and turns 201 on.
        press(Canvas.KEY_NUM1);
        assertTrue(engine.rules.isBitSet(502));
        assertTrue(engine.rules.isBitSet(200));
        row(engine, 9);
        press(Canvas.KEY_NUM1);
        assertFalse(engine.rules.isBitSet(200));
        assertEquals(-120, engine.rules.getCounter(200));
        assertTrue(engine.rules.isBitSet(201));
        engine.rules.toggle(3);
        // KEY_NUM0 returns to the menu and saves. The first stored int is 8, bit 3 for the toggled
        // rule 3, over defaults that leave that int at 0.
        press(Canvas.KEY_NUM0);
        assertEquals(GameEngine.MENU, engine.screen);
        assertEquals(8, engine.storage.readInts("rules", 4)[0]);
        engine.rules.initDefaults();
    }

    @Test
    public void playersScreenChangesProfileKindAndName() {
        GameEngine engine = Emulator.engine();
        Emulator.menu(3);
        action(Canvas.DOWN);
        // Row 1 is seat 1; RIGHT then FIRE give it row offset 1 and flag row 3.
        action(Canvas.RIGHT);
        action(Canvas.FIRE);
        assertEquals(1, engine.rules.getRowOffset(1));
        assertEquals(3, engine.rules.getFlagRow(1));
        press(Canvas.KEY_NUM1);
        Emulator.waitFor(() -> current() != engine);
        TextBox box = (TextBox) current();
        box.setString("Bob");
        // The engine is handed the box as if its command had fired, and the name is stored padded
        // with spaces to six chars.
        engine.commandAction(null, box);
        assertEquals("Bob   ", new String(engine.rules.readRow(1)));
        Emulator.waitFor(() -> current() == engine);
        press(Canvas.KEY_NUM0);
        // Saving writes the names as one char array, with seat 1's six chars starting at 36, and
        // writes the seat's row offset into the players ints.
        char[] names = engine.storage.readChars("names");
        assertEquals("Bob   ", new String(names, 36, 6));
        assertEquals(1, engine.storage.readInts("players", 4)[1]);
        engine.rules.resetTimers();
        engine.rules.initFlags();
    }

    @Test
    public void theNextGameSeatsTheKindsSoTwoHumansWork() {
        GameEngine engine = Emulator.detached();
        // With seat 1's flag row at 0, the engine stops to ask seat 1 for its bid instead of
        // bidding for it, so a seat besides 0 can be played by hand.
        engine.rules.setFlagRow(1, 0);
        Emulator.deal(engine, 2);
        Emulator.tickUntil(engine, () -> engine.ask != 0);
        assertEquals(GameEngine.BID, engine.ask);
        assertEquals(1, engine.turn);
    }

    @Test
    public void aKeyIsWrittenOnceThenUpdatedAndAMissingOneGivesTheDefaults() throws Exception {
        GameEngine engine = Emulator.detached();
        engine.storage.deleteRecords("rules");
        // Without a rules record readInts returns null, and a new engine's load falls back to the
        // defaults: value 2 at index 2 and counter -120 for rule 200.
        assertNull(engine.storage.readInts("rules", 4));
        GameEngine fresh = new GameEngine();
        fresh.load();
        assertEquals(2, fresh.rules.getValueAt(2));
        assertEquals(-120, fresh.rules.getCounter(200));

        // Leaving the Rules screen saves them.
        engine.rules.toggle(3);
        engine.screen = GameEngine.RULES;
        Emulator.key(engine, Canvas.KEY_NUM0);
        // Leaving the Rules screen twice writes under the same key twice. The count stays at 1
        // while the first int follows rule 3, first 8 and then 0.
        assertEquals(1, records(engine, "rules"));
        assertEquals(8, engine.storage.readInts("rules", 4)[0]);
        engine.rules.toggle(3);
        engine.screen = GameEngine.RULES;
        Emulator.key(engine, Canvas.KEY_NUM0);
        assertEquals(1, records(engine, "rules"));
        assertEquals(0, engine.storage.readInts("rules", 4)[0]);
    }

    @Test
    public void settingsAndTheGameAreKeptAcrossARestartAndContinueGoesOn() {
        GameEngine engine = Emulator.engine();
        Emulator.menu(4);
        // Menu entry 4 switches the sound, and the value after the switch is what the restart must
        // keep.
        boolean sound = engine.soundOn;
        engine.rules.toggle(3);
        engine.rules.writeRow(2, "Carl  ".toCharArray());
        engine.rules.setFlagRow(0, 2);
        Emulator.menu(3);
        press(Canvas.KEY_NUM0);
        // A round of three computers, saved at its end.
        engine.rules.setFlagRow(0, 2);
        Emulator.menu(0);
        Emulator.waitFor(() -> engine.screen == GameEngine.SCORE);
        // The totals are read on the score sheet before the test leaves it and exits, so they can
        // be compared after Continue.
        int[] totals = { engine.stats.getValue(0, 1), engine.stats.getValue(1, 1), engine.stats.getValue(2, 1) };
        press(Canvas.KEY_NUM0);
        Emulator.menu(5);
        Emulator.start();
        GameEngine started = Emulator.engine;
        try {
            assertEquals(sound, started.soundOn);
            assertTrue(started.rules.isBitSet(3));
            assertEquals("Carl  ", new String(started.rules.readRow(2)));
            assertEquals(2, started.rules.getFlagRow(0));
            assertTrue(started.saved);
            // Seat 0 is made human so that Continue stops at a question. The game then goes on in
            // slot 2 with dealer 1 and the first round's totals.
            started.rules.setFlagRow(0, 0);
            Emulator.menu(1);
            Emulator.waitFor(() -> started.ask != 0);
            assertEquals(2, started.config[6]);
            assertEquals(1, started.config[5]);
            for (int p = 0; p < 3; p++) {
                assertEquals(totals[p], started.stats.getValue(p, 1));
            }
        } finally {
            // Undoes the changes on the restarted engine, which the later tests share, and saves
            // the players again from the Players screen.
            started.soundOn = sound;
            started.rules.toggle(3);
            started.rules.initFlags();
            Emulator.home();
            Emulator.menu(3);
            press(Canvas.KEY_NUM0);
        }
    }

    @Test
    public void musicReplaysAtEachDealWhileSoundIsOnAndIsReleasedOnPause() throws Exception {
        GameEngine engine = Emulator.engine();
        // This machine has no audio line for MicroEmulator's MIDI player: a recording Player
        // stands in for it.
        List<String> calls = new Vector<String>();
        // m_Player is private, so reflection swaps in a Proxy Player that records each method name
        // and returns null.
        Field player = SoundPlayer.class.getDeclaredField("m_Player");
        player.setAccessible(true);
        player.set(engine.sound, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
            (proxy, method, arguments) -> {
                calls.add(method.getName());
                return null;
            }));
        engine.soundOn = true;
        Emulator.menu(0);
        // With sound on, a new game's deal starts the player.
        Emulator.waitFor(() -> calls.contains("start"));
        Emulator.home();
        // Menu 4 turns sound off, and a further game then passes the deal without calling start.
        Emulator.menu(4);
        assertFalse(engine.soundOn);
        calls.clear();
        Emulator.menu(0);
        Emulator.waitFor(() -> engine.step > GameEngine.DEAL);
        Emulator.home();
        assertFalse(calls.contains("start"));
        Emulator.menu(4);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Emulator.midlet);
        // Menu 4 turned sound back on; pauseApp then closes the player, and startApp resumes the
        // MIDlet.
        host.pauseApp();
        assertTrue(calls.contains("close"));
        host.startApp();
    }

    private static Object current() {
        return CG1000.getDisplay(Emulator.midlet).getCurrent();
    }
}
