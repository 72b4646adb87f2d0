/*
 * Runs the MIDlet on the shared emulator through the host lifecycle. Start loads the card model
 * and the record store and shows the engine as the menu, pause stops key handling until resume,
 * and exit closes the store so that a later start builds a new engine. Each test reaches its
 * screen through Emulator.menu on that one shared engine.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import g1000.CG1000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Start, pause and resume, and exit, as the host runs the MIDlet. */
public class FrameTest {

    @Test
    public void startLoadsTheModelAndShowsTheMenu() {
        GameEngine engine = Emulator.engine();
        assertEquals(100, engine.loadProgress);
        // Suit by suit, from the weakest card to the strongest: 9, J, Q, K, 10, A.
        int[] types = { 1, 3, 4, 5, 2, 6 };
        // Cards load six per suit, so index i has suit X = i / 6 + 1 and takes its type and points
        // from slot i % 6. Index 10, for example, is type 2 of suit 2, worth 10.
        int[] points = { 0, 2, 3, 4, 10, 11 };
        for (int i = 0; i < 24; i++) {
            Entity card = engine.cards.get(i);
            assertEquals(types[i % 6], card.getType());
            assertEquals(i / 6 + 1, card.getX());
            assertEquals(points[i % 6], card.getY());
        }
        assertTrue(engine.storage.rs != null);
        assertSame(engine, CG1000.getDisplay(Emulator.midlet).getCurrent());
        assertEquals(GameEngine.MENU, engine.screen);
        // The AiThreads answer: New game deals and runs the hand redeal step through them.
        Emulator.menu(0);
        // Waits until the deal moves past the HAND step or a question is put to the human; by then
        // seat 1, counted with secondary 2, holds its seven cards.
        Emulator.waitFor(() -> engine.step > GameEngine.HAND || engine.ask != 0);
        assertEquals(7, engine.cards.count(0, 0, 1, 2));
    }

    @Test
    public void pauseStopsTheLoopAndResumeGoesOnWhereItWas() throws Exception {
        GameEngine engine = Emulator.engine();
        Emulator.menu(2);
        Emulator.action(Canvas.DOWN);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Emulator.midlet);
        host.pauseApp();
        Emulator.sleep(100);
        // While the MIDlet is paused the pressed key is not acted on, so the cursor stays at row
        // 1. After startApp the pending key is handled, engine.key drops to 0, and the cursor
        // reaches row 2 on the same Rules screen.
        engine.keyPressed(engine.getKeyCode(Canvas.DOWN));
        Emulator.sleep(300);
        assertEquals(1, engine.cursor);
        host.startApp();
        Emulator.waitFor(() -> engine.key == 0);
        Emulator.sleep(100);
        assertEquals(GameEngine.RULES, engine.screen);
        assertEquals(2, engine.cursor);
        assertSame(engine, CG1000.getDisplay(Emulator.midlet).getCurrent());
    }

    @Test
    public void exitClosesTheStoreAndEndsTheMidlet() {
        GameEngine engine = Emulator.engine();
        Emulator.menu(5);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        try {
            // On a closed store getNumRecords throws RecordStoreNotOpenException, so any result
            // means exit left the store open.
            engine.storage.rs.getNumRecords();
            fail("the store is still open");
        } catch (RecordStoreNotOpenException expected) {
        }
        // The new start must build a different engine, back on the menu, which also gives the
        // later tests a fresh one.
        Emulator.start();
        assertNotSame(engine, Emulator.engine);
        assertEquals(GameEngine.MENU, Emulator.engine.screen);
    }
}
