/*
 * Plays tricks and scores rounds, mostly on detached engines built by trick and endOfRound, which
 * write the step and config slots directly. config[0] is the declarer, config[2] the trick leader,
 * config[4] the trump suit, config[7] the trick number and config[6] the score slot. In these
 * setups a card's primary value marks where it lies (1 in a hand, 2 on the table, 4 among tricks
 * taken), and its secondary value is the seat plus one. score(false) turns a round's bonuses into
 * running totals per slot. The last test plays a whole game on the shared live engine with
 * computer seats.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.card;
import static unnamed.Emulator.give;
import static unnamed.Emulator.key;

/** Tricks, marriages, the round's score and the end of a game. */
public class TrickTest {

    /** A detached engine at trick number trick, led by leader, with trump (0 for none). */
    private static GameEngine trick(int leader, int trick, int trump) {
        // The engine is dealt and then put straight into the trick step; the hands stay as dealt
        // until a test gives others.
        GameEngine engine = Emulator.deal(Emulator.detached(), 0);
        engine.step = GameEngine.TRICK;
        engine.turn = leader;
        engine.config[0] = leader;
        engine.config[2] = leader;
        engine.config[4] = trump;
        engine.config[7] = trick;
        return engine;
    }

    private static void table(GameEngine engine, int p, int index) {
        // Puts the card on the table, with primary 2, as seat p's play to the trick.
        engine.cards.get(index).setPrimaryAndSecondary(2, p + 1);
    }

    @Test
    public void eightTricksGoToTheirWinnersWithTheirPoints() {
        // The human opener declares, passes two cards and plays for the bid.
        GameEngine engine = Emulator.declarer(2);
        Emulator.tickUntil(engine, () -> engine.ask == GameEngine.PASS);
        key(engine, engine.getKeyCode(Canvas.FIRE));
        key(engine, engine.getKeyCode(Canvas.FIRE));
        Emulator.tickUntil(engine, () -> engine.ask == GameEngine.CONTRACT);
        key(engine, engine.getKeyCode(Canvas.FIRE));
        // Eight tricks of three cards use all 24 cards, and each ask is answered with FIRE on the
        // card under the cursor.
        for (int n = 0; n < 8; n++) {
            Emulator.tickUntil(engine, () -> engine.ask == GameEngine.TRICK);
            key(engine, engine.getKeyCode(Canvas.FIRE));
        }
        Emulator.tickUntil(engine, () -> engine.screen == GameEngine.SCORE);
        assertEquals(24, engine.cards.count(0, 0, 4, 0));
        // Each suit is worth 0 + 2 + 3 + 4 + 10 + 11 = 30, so four suits make 120, and the bonuses
        // of all seats together must reach it.
        int points = 0;
        for (int p = 0; p < 3; p++) {
            points += engine.stats.getBonus(p);
        }
        // 120 in the cards, and any marriage on top.
        assertTrue(points >= 120);
    }

    @Test
    public void theHumanMayPlayTheLedSuitElseATrumpElseAny() {
        // Seat 2 leads in trick 1 with suit 4 as trump. Seat 0 holds two suit-1 cards, one trump
        // and four others, and must follow the led suit 1.
        GameEngine engine = trick(2, 1, 4);
        give(engine, 0, card(1, 0), card(1, 5), card(2, 3), card(3, 1), card(4, 4), card(2, 0), card(3, 0));
        table(engine, 2, card(1, 1));
        engine.turn = 0;
        engine.tick();
        assertEquals(GameEngine.TRICK, engine.ask);
        assertEquals(card(1, 0), engine.cursor);
        // RIGHT cycles only between the two suit-1 cards, wrapping from card(1, 5) back to card(1,
        // 0).
        key(engine, engine.getKeyCode(Canvas.RIGHT));
        assertEquals(card(1, 5), engine.cursor);
        key(engine, engine.getKeyCode(Canvas.RIGHT));
        assertEquals(card(1, 0), engine.cursor);

        // No spade: only the trump.
        engine.cards.get(card(1, 0)).setPrimaryAndSecondary(4, 2);
        engine.cards.get(card(1, 5)).setPrimaryAndSecondary(4, 2);
        key(engine, engine.getKeyCode(Canvas.RIGHT));
        // Once both suit-1 cards have been moved among the taken tricks, RIGHT can land only on
        // the trump.
        assertEquals(card(4, 4), engine.cursor);
        key(engine, engine.getKeyCode(Canvas.RIGHT));
        assertEquals(card(4, 4), engine.cursor);

        // Neither: any card.
        engine.cards.get(card(4, 4)).setPrimaryAndSecondary(4, 2);
        key(engine, engine.getKeyCode(Canvas.RIGHT));
        // With no suit left to follow or trump, FIRE plays any card as seat 0's, so one card lies
        // on the table with secondary 1.
        key(engine, engine.getKeyCode(Canvas.FIRE));
        assertEquals(1, engine.cards.count(0, 0, 2, 1));
    }

    @Test
    public void theHighestTrumpElseTheHighestOfTheLedSuitTakesTheTrick() {
        // With no trump, the J (2 points), the A (11) and the nine of suit 4 (0) are played. The
        // ace of the led suit wins, so seat 1 takes 13 points, the three cards go under place 4
        // for seat 1, seat 1 leads next, and the trick number goes from 3 to 4.
        GameEngine engine = trick(0, 3, 0);
        table(engine, 0, card(1, 1));
        table(engine, 1, card(1, 5));
        table(engine, 2, card(4, 0));
        engine.tick();
        assertEquals(1, engine.config[2]);
        assertEquals(1, engine.turn);
        assertEquals(13, engine.stats.getBonus(1));
        assertEquals(3, engine.cards.count(0, 0, 4, 2));
        assertEquals(4, engine.config[7]);

        // With suit 4 as trump, the nine of trumps beats the ace and gives seat 2 the same 13.
        engine = trick(0, 3, 4);
        table(engine, 0, card(1, 1));
        table(engine, 1, card(1, 5));
        table(engine, 2, card(4, 0));
        engine.tick();
        assertEquals(2, engine.config[2]);
        assertEquals(13, engine.stats.getBonus(2));
    }

    @Test
    public void aMarriageLedAfterTheFirstTrickScoresAndSetsTheTrump() {
        GameEngine engine = trick(0, 1, 0);
        // Seat 0 leads in trick 1 with no trump and holds the Q and K of suit 4; leading the K
        // scores 100 and makes suit 4 trump.
        give(engine, 0, card(4, 2), card(4, 3), card(1, 0), card(1, 1), card(2, 0), card(2, 1), card(3, 0));
        engine.tick();
        while (engine.cursor != card(4, 3)) {
            key(engine, engine.getKeyCode(Canvas.RIGHT));
        }
        key(engine, engine.getKeyCode(Canvas.FIRE));
        assertEquals(100, engine.stats.getBonus(0));
        assertEquals(4, engine.config[4]);
        assertEquals(0, engine.config[3]);

        // Not in the first trick.
        engine = trick(0, 0, 0);
        give(engine, 0, card(4, 2), card(4, 3), card(1, 0), card(1, 1), card(2, 0), card(2, 1), card(3, 0));
        engine.config[1] = 0;
        // In trick 0 meldValue gives 0 and leaves no trump set.
        assertEquals(0, engine.meldValue(engine.cards.get(card(4, 3))));
        assertEquals(0, engine.config[4]);

        // Rule 502: an ace led beside the three others.
        engine = trick(0, 2, 0);
        give(engine, 0, card(1, 5), card(2, 5), card(3, 5), card(4, 5), card(1, 0), card(2, 0), card(3, 0));
        engine.config[1] = 0;
        // Leading the ace of suit 2 while holding all four aces scores 200; toggling rule 502 from
        // its state here makes it 0.
        assertEquals(200, engine.meldValue(engine.cards.get(card(2, 5))));
        engine.rules.toggle(502);
        assertEquals(0, engine.meldValue(engine.cards.get(card(2, 5))));
    }

    /** A detached engine at the end of round slot, declarer 0 bidding bid, each player p with bonus[p] and a trick. */
    private static GameEngine endOfRound(int slot, int bid, int... bonus) {
        GameEngine engine = Emulator.deal(Emulator.detached(), 0);
        engine.config[0] = 0;
        engine.config[6] = slot;
        engine.stats.setMask(0, bid);
        for (int p = 0; p < 3; p++) {
            engine.stats.setBonus(p, bonus[p]);
            // Each seat also gets one card among the taken tricks, so no seat counts as trickless
            // unless a test moves that card away.
            engine.cards.get(card(p + 1, 0)).setPrimaryAndSecondary(4, p + 1);
        }
        return engine;
    }

    @Test
    public void theDeclarerWinsOrLosesTheContractAndTheOthersRoundTo5() {
        GameEngine engine = endOfRound(1, 120, 130, 42, 43);
        // The declarer bid 120 and took 130, so it scores the bid, 120, while the others are
        // rounded to 5: 42 to 40 and 43 to 45. Scoring moves the slot to 2 and the dealer to 1,
        // and shows the score sheet.
        engine.score(false);
        assertEquals(120, engine.stats.getValue(0, 1));
        assertEquals(40, engine.stats.getValue(1, 1));
        assertEquals(45, engine.stats.getValue(2, 1));
        assertEquals(2, engine.config[6]);
        assertEquals(1, engine.config[5]);
        assertEquals(GameEngine.SCORE, engine.screen);
        engine.config[6] = 2;
        engine.stats.setBonus(0, 119);
        // Totals run on from slot to slot: 119 misses the contract of 120, so slot 2 holds 120 -
        // 120 = 0.
        engine.score(false);
        assertEquals(0, engine.stats.getValue(0, 2));
    }

    @Test
    public void boltsCost120AfterThreeUnderRule203OrThreeInARowUnderRule202() {
        for (int rule = 202; rule <= 203; rule++) {
            // Seat 1 takes no trick in six rounds: 120 after the third and again after the sixth.
            GameEngine engine = endOfRound(1, 120, 130, 0, 0);
            engine.rules.toggle(rule);
            // Moving seat 1's only taken card to place 16 leaves it without a trick every round.
            // Flag 131072 is set in each slot, and slot / 3 * -120 gives 0 for slots 1 and 2, -120
            // for slots 3 to 5, and -240 at slot 6.
            engine.cards.get(card(2, 0)).setPrimaryAndSecondary(16, 0);
            for (int slot = 1; slot <= 6; slot++) {
                engine.config[6] = slot;
                engine.score(false);
                assertTrue(engine.stats.hasFlag(1, slot, 131072));
                assertEquals(slot / 3 * -120, engine.stats.getValue(1, slot));
            }
            // Bolts in rounds 1, 3 and 4: three bolts, but not in a row.
            engine = endOfRound(1, 120, 130, 0, 0);
            engine.rules.toggle(rule);
            for (int slot = 1; slot <= 4; slot++) {
                // Seat 1 takes a trick only in slot 2. Under rule 203 the three bolts of slots 1,
                // 3 and 4 cost 120 by slot 4; under rule 202 they are not in a row and cost
                // nothing.
                engine.cards.get(card(2, 0)).setPrimaryAndSecondary(slot == 2 ? 4 : 16, 2);
                engine.config[6] = slot;
                engine.score(false);
            }
            assertEquals(rule == 203 ? -120 : 0, engine.stats.getValue(1, 4));
        }
    }

    @Test
    public void rule201DumpsATotalOfExactly555() {
        GameEngine engine = endOfRound(2, 120, 130, 55, 60);
        engine.stats.setValue(1, 1, 500);
        engine.stats.setValue(2, 1, 500);
        // Seat 1 reaches 500 + 55 = 555 in slot 2 and is put back to 0, while seat 2's 500 + 60 =
        // 560 stands.
        engine.score(false);
        assertEquals(0, engine.stats.getValue(1, 2));
        assertEquals(560, engine.stats.getValue(2, 2));
    }

    @Test
    public void theBarrelHoldsAt880ForThreeRoundsThenFallsBy120() {
        GameEngine engine = endOfRound(1, 120, 130, 60, 40);
        engine.stats.setValue(1, 0, 850);
        // 850 + 60 = 910 is held at 880. In slots 2 and 3 the 60 points are not added and flag
        // 65536 stays set; in slot 4 the total falls by 120 to 760 and the flag is cleared.
        engine.score(false);
        assertEquals(880, engine.stats.getValue(1, 1));
        for (int slot = 2; slot <= 3; slot++) {
            engine.config[6] = slot;
            engine.score(false);
            assertEquals(880, engine.stats.getValue(1, slot));
            assertTrue(engine.stats.hasFlag(1, slot, 65536));
        }
        engine.config[6] = 4;
        engine.score(false);
        assertEquals(760, engine.stats.getValue(1, 4));
        assertFalse(engine.stats.hasFlag(1, 4, 65536));
    }

    @Test
    public void theDeclarerOnTheBarrelWhoMakesTheContractWinsTheGame() {
        GameEngine engine = endOfRound(5, 120, 130, 0, 0);
        engine.stats.setValue(0, 4, 880);
        engine.stats.setFlag(0, 4, 65536, true);
        int games = engine.rules.getCount(0, 0);
        // Seat 0 sits at 880 with flag 65536 in slot 4 and makes its 120 in slot 5, reaching 1000
        // and winning. The zero-filled game record written first must be deleted by the win, and
        // the seat's game count goes up by one.
        engine.storage.writeInts("game", new int[86], 4);
        engine.score(false);
        assertEquals(0, engine.winner);
        assertEquals(1000, engine.stats.getValue(0, 5));
        assertEquals(games + 1, engine.rules.getCount(0, 0));
        assertNull(engine.storage.readInts("game", 4));
        // FIRE on the final score sheet returns to the menu.
        key(engine, engine.getKeyCode(Canvas.FIRE));
        assertEquals(GameEngine.MENU, engine.screen);
    }

    @Test
    public void threeComputersPlayAWholeGame() {
        GameEngine engine = Emulator.engine();
        for (int p = 0; p < 3; p++) {
            engine.rules.setFlagRow(p, 3);
        }
        // Keeps each seat's count before the game, because a finished game adds one to every
        // seat's count.
        int[] games = { engine.rules.getCount(0, 0), engine.rules.getCount(1, 0), engine.rules.getCount(2, 0) };
        try {
            Emulator.menu(0);
            while (true) {
                Emulator.waitFor(() -> engine.screen == GameEngine.SCORE);
                // A winner of 0 or more ends the loop; otherwise FIRE leaves the sheet for the
                // next round.
                if (engine.winner >= 0) {
                    break;
                }
                Emulator.action(Canvas.FIRE);
            }
            // score has already advanced config[6], so the winning total of 1000 sits in the slot
            // before it.
            assertEquals(1000, engine.stats.getValue(engine.winner, engine.config[6] - 1));
            for (int p = 0; p < 3; p++) {
                assertEquals(games[p] + 1, engine.rules.getCount(p, 0));
            }
            // Once the game is won, no saved game is left for Continue.
            assertFalse(engine.saved);
            Emulator.action(Canvas.FIRE);
            assertEquals(GameEngine.MENU, engine.screen);
        } finally {
            engine.rules.initFlags();
        }
    }
}
