/*
 * Plays rounds from the deal to the contract on engines that the tests advance themselves with
 * tick, tickUntil and keys, so each step can be checked between moves. Emulator.give and place rig
 * a seat's hand or the talon, and numbered rules are switched with rules.toggle, so each branch of
 * redeal, bidding, talon, passing, concession and contract can be reached on purpose. In these
 * setups a card's secondary value is its seat plus one. The last test runs the shared live engine
 * with three computer seats and restores the flags afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.card;
import static unnamed.Emulator.give;
import static unnamed.Emulator.key;
import static unnamed.Emulator.place;
import static unnamed.Emulator.tickUntil;

/** A round from the deal to the contract: seat 0 human, seats 1 and 2 computers, unless said. */
public class RoundTest {
    /**
     * The first card of each suit in load order is type 1, the nine; a seat given all four holds
     * the hand the redeal tests need.
     */
    private static final int NINES[] = { card(1, 0), card(2, 0), card(3, 0), card(4, 0) };

    private static void fire(GameEngine engine) {
        // Game actions go through getKeyCode, while number keys such as KEY_NUM0 are sent as raw
        // key codes.
        key(engine, engine.getKeyCode(Canvas.FIRE));
    }

    /** From the score sheet, the next round with dealer 2 again. */
    private static void nextRound(GameEngine engine) {
        // FIRE leaves the score sheet for the next round, and resetting config[5] afterwards puts
        // the dealer back on seat 2, so each round of a test starts the same way.
        fire(engine);
        engine.config[5] = 2;
    }

    @Test
    public void dealGivesSevenCardsEachThreeToTheTalonAndOpensAt100() {
        GameEngine engine = Emulator.deal(Emulator.detached(), 1);
        for (int p = 1; p <= 3; p++) {
            assertEquals(7, engine.cards.count(0, 0, 1, p));
        }
        assertEquals(3, engine.cards.count(0, 0, 8, 0));
        // After this deal config[0], the seat holding the bid, is 2, and that seat's stats mask
        // shows the opening 100.
        assertEquals(2, engine.config[0]);
        assertEquals(100, engine.stats.getMask(2));
        // The human's hand face up, the others' face down.
        engine.screen = GameEngine.GAME;
        Image image = Image.createImage(engine.getWidth(), engine.getHeight());
        engine.paint(image.getGraphics());
        int[] pixels = new int[2];
        // The point at x = 12 near the bottom falls on the human's cards, and the one at y = 36 on
        // a computer hand at the top. Masking with 0xFFFFFF drops the alpha byte that getRGB
        // returns, leaving white faces and 0x2040C0 backs.
        image.getRGB(pixels, 0, 1, 12, engine.getHeight() - 60, 1, 1);
        image.getRGB(pixels, 1, 1, 12, 36, 1, 1);
        assertEquals(0xFFFFFF, pixels[0] & 0xFFFFFF);
        assertEquals(0x2040C0, pixels[1] & 0xFFFFFF);
    }

    @Test
    public void handRedealIsAskedByAComputerAndOfferedToAHuman() {
        GameEngine engine = Emulator.deal(Emulator.detached(403, 404), 0);
        give(engine, 1, NINES[0], NINES[1], NINES[2], NINES[3], card(1, 1), card(2, 1), card(3, 1));
        // Seat 1 is a computer, so its four nines make it ask for the redeal itself, and the step
        // falls back to DEAL.
        engine.tick();
        assertEquals(GameEngine.DEAL, engine.step);
        assertTrue(engine.status.endsWith("asks for a redeal"));

        engine.config[5] = 2;
        engine.tick();
        give(engine, 0, NINES);
        engine.tick();
        // With the nines in the human's hand, the engine stops and asks instead. FIRE accepts the
        // redeal; further down, KEY_NUM0 declines it, sets stats bit 2048 on seat 0 and lets seat
        // 1 move.
        assertEquals(GameEngine.HAND, engine.ask);
        assertTrue(engine.stats.hasBits(0, 4096));
        fire(engine);
        assertEquals(GameEngine.DEAL, engine.step);
        engine.tick();
        give(engine, 0, NINES);
        engine.tick();
        key(engine, Canvas.KEY_NUM0);
        assertTrue(engine.stats.hasBits(0, 2048));
        assertEquals(0, engine.ask);
        assertEquals(1, engine.turn);
    }

    @Test
    public void rule404LeavesTheRedealToTheOpener() {
        GameEngine engine = Emulator.deal(Emulator.detached(403, 404), 0);
        give(engine, 0, NINES);
        // Under these rules the same hand brings no question to seat 0, and the declined-redeal
        // bit 2048 is set without asking.
        tickUntil(engine, () -> engine.step != GameEngine.HAND || engine.ask != 0);
        assertEquals(0, engine.ask);
        assertTrue(engine.stats.hasBits(0, 2048));
    }

    @Test
    public void humanBidsInStepsOf5UpToMaxBidAndTheBiddingEndsWithTwoPasses() {
        GameEngine engine = Emulator.deal(Emulator.detached(), 0);
        // K and Q of hearts and diamonds: at most 120 + 100 + 80.
        give(engine, 0, card(3, 2), card(3, 3), card(3, 5), card(4, 2), card(4, 3), card(4, 4), card(4, 5));
        // The first value offered is the current bid plus 5, here 100 + 5 = 105.
        tickUntil(engine, () -> engine.ask == GameEngine.BID);
        int first = engine.choice;
        assertEquals(engine.stats.getMask(engine.config[0]) + 5, first);
        for (int i = 0; i < 60; i++) {
            key(engine, engine.getKeyCode(Canvas.UP));
        }
        // From 105, sixty UP steps of 5 would reach 405, but the choice stops at this hand's
        // maxBid of 300; one DOWN then gives 295.
        assertEquals(300, engine.choice);
        key(engine, engine.getKeyCode(Canvas.DOWN));
        fire(engine);
        assertEquals(295, engine.stats.getMask(0));
        assertEquals(0, engine.config[0]);
        // The status begins with the first char of seat 0's name row.
        assertEquals(engine.rules.readRow(0)[0] + "", engine.status.substring(0, 1));
        assertTrue(engine.status.endsWith(" bids 295"));
        tickUntil(engine, () -> engine.step != GameEngine.BID);
        // Both computers' passes set bit 16384 for their seats, and the bidding ends with seat 0
        // to move and the talon face up.
        assertTrue(engine.stats.hasBits(1, 16384) && engine.stats.hasBits(2, 16384));
        assertEquals(GameEngine.TALON, engine.step);
        assertEquals(0, engine.turn);
        assertTrue(engine.talonUp);
    }

    @Test
    public void rule501LetsTheHumanBidOverMaxBidAndZeroPasses() {
        GameEngine engine = Emulator.deal(Emulator.detached(501), 0);
        tickUntil(engine, () -> engine.ask == GameEngine.BID);
        int over = engine.maxBid(1) + 5;
        // This loop ends only because rule 501 lets the choice rise above maxBid; KEY_NUM0 then
        // passes.
        while (engine.choice < over) {
            key(engine, engine.getKeyCode(Canvas.UP));
        }
        key(engine, Canvas.KEY_NUM0);
        assertTrue(engine.stats.hasBits(0, 16384));
        assertTrue(engine.status.endsWith(" passes"));
    }

    @Test
    public void maxBidAddsMarriagesAndWithRule502FourAces() {
        GameEngine engine = Emulator.deal(Emulator.detached(), 0);
        give(engine, 0, NINES[0], NINES[1], NINES[2], NINES[3], card(1, 1), card(2, 1), card(3, 1));
        // Four nines and three other low cards hold no marriage, leaving the base 120.
        assertEquals(120, engine.maxBid(1));
        give(engine, 0, card(1, 2), card(1, 3), card(2, 2), card(2, 3), NINES[2], NINES[3], card(3, 1));
        // Q and K sit at ranks 2 and 3, types 4 and 5. A pair in suit 1 adds 40 and a pair in suit
        // 2 adds 60, just as the pairs in suits 3 and 4 add 80 and 100 in the bidding test.
        assertEquals(120 + 40 + 60, engine.maxBid(1));
        give(engine, 0, card(1, 5), card(2, 5), card(3, 5), card(4, 5), NINES[0], NINES[1], NINES[2]);
        // Rank 5 is the ace. Holding all four adds 200, and toggling rule 502 from its state here
        // removes that bonus, back to 120.
        assertEquals(120 + 200, engine.maxBid(1));
        engine.rules.toggle(502);
        assertEquals(120, engine.maxBid(1));
    }

    @Test
    public void talonIsTurnedUpThenRedealtOrJoinsTheDeclarersHand() {
        GameEngine engine = Emulator.declarer(2, 402);
        place(engine, 8, 0, NINES[0], NINES[1]);
        // Two nines lie in the talon, and with rule 402 the turned-up talon puts a TALON question
        // and stats bit 536870912 to seat 0.
        tickUntil(engine, () -> engine.ask != 0);
        assertTrue(engine.talonUp);
        assertEquals(GameEngine.TALON, engine.ask);
        assertTrue(engine.stats.hasBits(0, 536870912));
        // KEY_NUM0 keeps the talon: its three cards join seat 0's seven to make ten, and play
        // moves on to passing.
        key(engine, Canvas.KEY_NUM0);
        assertEquals(10, engine.cards.count(0, 0, 1, 1));
        assertEquals(0, engine.cards.count(0, 0, 8, 0));
        assertEquals(GameEngine.PASS, engine.step);

        // On a fresh deal with dealer 0, seat 1 gets a computer hand while the same two nines lie
        // in the talon; that computer asks for the redeal itself, and the step returns to DEAL.
        engine.config[5] = 0;
        engine.step = GameEngine.DEAL;
        engine.tick();
        give(engine, 1, card(1, 1), card(1, 2), card(2, 1), card(3, 0), card(3, 1), card(4, 0), card(4, 1));
        place(engine, 8, 0, NINES[0], NINES[1]);
        tickUntil(engine, () -> engine.step != GameEngine.TALON && engine.step != GameEngine.BID
            && engine.step != GameEngine.HAND);
        assertEquals(GameEngine.DEAL, engine.step);
        assertTrue(engine.status.endsWith("asks for a redeal"));
    }

    @Test
    public void humanDeclarerPassesACardToEachOpponent() {
        GameEngine engine = Emulator.declarer(2);
        tickUntil(engine, () -> engine.ask == GameEngine.PASS);
        Entity first = engine.cards.get(engine.cursor);
        fire(engine);
        key(engine, engine.getKeyCode(Canvas.RIGHT));
        Entity second = engine.cards.get(engine.cursor);
        fire(engine);
        // Secondary values 2 and 3 are seats 1 and 2. Passing leaves ten minus two in the
        // declarer's hand and seven plus one in each other hand, eight apiece.
        assertEquals(2, first.getSecondary());
        assertEquals(3, second.getSecondary());
        assertTrue(first.hasFlag(Entity.FLAG_BIT2) && second.hasFlag(Entity.FLAG_BIT2));
        for (int p = 1; p <= 3; p++) {
            assertEquals(8, engine.cards.count(0, 0, 1, p));
        }
        assertEquals(GameEngine.CONTRACT, engine.step);

        // Closed passing (rule 2): the opponents' cards stay hidden.
        engine.rules.toggle(2);
        engine.step = GameEngine.DEAL;
        tickUntil(engine, () -> engine.ask == GameEngine.PASS);
        fire(engine);
        fire(engine);
        assertEquals(0, engine.cards.countMatching(0, 0, 1, 0, Entity.FLAG_BIT2));
    }

    @Test
    public void computerDeclarerPassesTwoCards() {
        GameEngine engine = Emulator.declarer(0);
        // Seat 1 gets the same K and Q pairs of suits 3 and 4 as the bidding test, worth up to
        // 300, before the computer's passing runs.
        give(engine, 1, card(3, 2), card(3, 3), card(3, 5), card(4, 2), card(4, 3), card(4, 4), card(4, 5));
        tickUntil(engine, () -> engine.step == GameEngine.CONTRACT);
        for (int p = 1; p <= 3; p++) {
            assertEquals(8, engine.cards.count(0, 0, 1, p));
        }
        assertEquals(0, engine.cards.count(0, 0, 32, 0));
        assertEquals(2, engine.cards.countMatching(0, 0, 1, 0, Entity.FLAG_BIT8));
    }

    @Test(timeout = 20000)
    public void aComputerDeclarerThatMayNotConcedePassesFromItsSuitsNotFromAVoid() {
        // Seat 1 holds a bid of 300 and counter 32768 at 3, the count at which rule 103 refuses a
        // concession in the concession test, so it must pass and play. Its hand lacks suit 1 and
        // the talon adds only suit 4, which leaves suit 1 as its void; the timeout stops the test
        // if passing never ends.
        GameEngine engine = Emulator.declarer(0, 103);
        engine.stats.setMask(1, 300);
        engine.stats.setCounter(1, 32768, 3);
        give(engine, 1, card(2, 2), card(2, 3), card(2, 4), card(2, 5), card(3, 3), card(3, 4), card(3, 5));
        place(engine, 8, 0, card(4, 3), card(4, 4), card(4, 5));
        tickUntil(engine, () -> engine.step == GameEngine.CONTRACT);
        assertEquals(8, engine.cards.count(0, 0, 1, 2));
        assertEquals(0, engine.cards.count(0, 1, 1, 2));
    }

    @Test
    public void aPartlyFilledCardListIsSearchedOnlyInItsFilledSlots() {
        EntityList cards = new EntityList();
        cards.add(1, 1, 0, 0, 0);
        cards.add(6, 1, 11, 0, 0);
        // With only two entries added, the search finds the one with Y 11, and the lookups that
        // match neither entry return null rather than an empty slot.
        assertEquals(11, cards.findLast(1, 16, 0).getY());
        assertNull(cards.findFirst(2, 16, 0));
        assertNull(cards.find(2, 0, 0, 0, 0, 0));
        assertNull(cards.findByFlags(1, 0, 0, 0));
    }

    @Test
    public void concessionScoresTheRoundWithRules100And103() {
        GameEngine engine = Emulator.declarer(2);
        engine.stats.setMask(0, 115);
        tickUntil(engine, () -> engine.ask == GameEngine.PASS);
        // KEY_NUM0 at the pass question concedes. The declarer loses its bid of 115, each opponent
        // is paid 60, and seat 0's counter 32768 goes to 1.
        key(engine, Canvas.KEY_NUM0);
        assertEquals(GameEngine.SCORE, engine.screen);
        assertEquals(-115, engine.stats.getValue(0, 1));
        assertEquals(60, engine.stats.getValue(1, 1));
        assertEquals(60, engine.stats.getValue(2, 1));
        assertEquals(1, engine.stats.getCounter(0, 32768));

        engine.rules.toggle(100);
        nextRound(engine);
        tickUntil(engine, () -> engine.ask == GameEngine.PASS);
        key(engine, Canvas.KEY_NUM0);
        // After rule 100 is toggled, a second concession again pays seat 1 60, for a running total
        // of 120 in slot 2.
        assertEquals(60 + 60, engine.stats.getValue(1, 2));

        engine.rules.toggle(103);
        // With rule 103 on and the counter already at 3, the concession is refused: the pass
        // question stays open and the status explains why.
        engine.stats.setCounter(0, 32768, 3);
        nextRound(engine);
        tickUntil(engine, () -> engine.ask == GameEngine.PASS);
        key(engine, Canvas.KEY_NUM0);
        assertEquals(GameEngine.PASS, engine.ask);
        assertEquals("No more concessions", engine.status);
    }

    @Test
    public void contractIsChosenByTheComputerOrTheHumanFromTheBidUp() {
        GameEngine engine = Emulator.declarer(2);
        give(engine, 0, card(4, 2), card(4, 3));
        tickUntil(engine, () -> engine.ask == GameEngine.PASS);
        fire(engine);
        fire(engine);
        tickUntil(engine, () -> engine.ask == GameEngine.CONTRACT);
        // The contract choice starts at the bid of 100 and cannot go below it; forty UP steps end
        // at maxBid, the cap.
        assertEquals(100, engine.choice);
        key(engine, engine.getKeyCode(Canvas.DOWN));
        assertEquals(100, engine.choice);
        for (int i = 0; i < 40; i++) {
            key(engine, engine.getKeyCode(Canvas.UP));
        }
        assertEquals(engine.maxBid(1), engine.choice);
        fire(engine);
        assertEquals(engine.maxBid(1), engine.stats.getMask(0));
        // Choosing the contract stores it as seat 0's bid and starts the tricks with seat 0
        // leading, shown by config[2] at 0.
        assertEquals(GameEngine.TRICK, engine.step);
        assertEquals(0, engine.config[2]);
    }

    @Test
    public void threeComputersPlayToTheirContract() {
        // Every seat's flag row is set to 3 on the shared live engine; the finally block restores
        // the flags with initFlags for the other tests.
        GameEngine engine = Emulator.engine();
        for (int p = 0; p < 3; p++) {
            engine.rules.setFlagRow(p, 3);
        }
        try {
            Emulator.menu(0);
            // The round ends either with an announced contract or early on the score sheet, and
            // only the first case is checked. In that case the bid is at least 100, the talon is
            // no longer face up, and no card lies under places 8 or 32.
            Emulator.waitFor(() -> engine.status.indexOf(" plays for ") > 0 || engine.screen == GameEngine.SCORE);
            if (engine.screen != GameEngine.SCORE) {
                assertTrue(engine.stats.getMask(engine.config[0]) >= 100);
                assertFalse(engine.talonUp);
                assertEquals(0, engine.cards.count(0, 0, 8 | 32, 0));
            }
        } finally {
            engine.rules.initFlags();
        }
    }
}
