/*
 * A three-seat, 24-card trick-taking game on an MIDP canvas, driven by one loop thread that turns
 * key presses into menu, rules, player-profile and round actions and repaints every 40 ms. Loading
 * on its own thread builds the cards, rules, record store, sound and three AiThreads, which share
 * the config array and stat table with this engine. In a round, play advances the step from
 * dealing through hand checks, bidding, the talon, passing, the contract and eight tricks. Each
 * step is sent to the acting seat's AiThread; a human seat's step is finished through answer.
 * After a round, score writes the totals, saves the game and shows the score screen.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import g1000.CG1000;

/**
 * The game canvas. One loop thread handles the keys, runs the menu, the rule and player screens
 * and the rounds, and repaints; each step of a round is a command to the acting seat's AiThread,
 * whose waiting phase (2) hands a human seat's step to the keys.
 */
public final class GameEngine extends Canvas implements Runnable, CommandListener {
    /**
     * Screen codes held in screen; tick and paint pick their branch by them.
     */
    static final int MENU = 0, GAME = 1, SCORE = 2, RULES = 3, PLAYERS = 4;
    // Round steps; from HAND on they are the AiThread command codes.
    static final int DEAL = 1, HAND = 2, BID = 3, TALON = 4, PASS = 5, TRICK = 6, CONTRACT = 8;
    /**
     * Resource path loaded by the SoundPlayer on load and on resume.
     */
    static final String MUSIC = "/music.mid";
    /**
     * Indexed by a card's type: 1 to 6 are 9, 10, J, Q, K, A, and 0 is unused.
     */
    static final String[] RANKS = { "", "9", "10", "J", "Q", "K", "A" };
    /**
     * Indexed by a card's suit 1 to 4 or the trump in config[4]; suits 3 and 4 are drawn red.
     */
    static final String[] SUITS = { "", "\u2660", "\u2663", "\u2666", "\u2665" };
    /**
     * Indexed by GameState.getFlagRow(seat), the kind chosen on the Players screen.
     */
    static final String[] KINDS = { "Human", "CPU 1", "CPU 2", "CPU 3" };
    /**
     * Positions here are the item numbers menuKey acts on; menu() picks which of them are shown.
     */
    static final String[] MENU_ITEMS = { "New game", "Continue", "Rules", "Players", "Sound", "Exit" };
    // Indexed by GameState.offsetFor(stage) + row; the rules no code reads go by their number alone.
    static final String[] LABELS = { "", "", "Closed passing", "Barrel: 125",
        "Concession: 60", "", "", "Concessions: 3",
        "Pass at total", "Dump at", "3 bolts in a row", "3 bolts: -120", "",
        "", "",
        "Talon under", "Hand under", "Talon: two 9s", "Hand: four 9s", "Top bidder only",
        "Bid without ace", "Bid over max", "Four aces: 200" };
    static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Set to 30, 60, 80 and 100 as load progresses; 100 means the AiThreads are running.
     */
    public int loadProgress;
    EntityList cards;
    StatTable stats;
    /**
     * Round state shared with the AiThreads: 0 the opener, then top bidder and declarer; 1 the
     * seat running a command; 2 the trick leader; 3 the seat that set the trump; 4 the trump suit
     * (0 for none); 5 the dealer; 6 the round's stat slot; 7 the number of tricks taken.
     */
    int[] config = new int[8];
    GameState rules;
    RecordStorage storage;
    SoundPlayer sound;
    /**
     * One AiThread per seat, created whatever the seat's kind; isHuman tells whether its waiting
     * phase goes to the keys.
     */
    AiThread[] ai = new AiThread[3];
    boolean soundOn = true;
    /**
     * True while a "game" record exists, which adds Continue to the menu.
     */
    boolean saved;

    int screen;
    /**
     * The current round step, DEAL to TRICK.
     */
    int step;
    /**
     * The seat acting now, 0 to 2; owners on cards are seat + 1.
     */
    int turn;
    // The step a human seat is asked to answer, 0 for none.
    int ask;
    // A bid or contract being chosen, or the cards given while passing.
    int choice;
    /**
     * The lowest value choice may go down to, set when a question opens.
     */
    int low;
    // The menu row, or the list index of the card picked.
    int cursor;
    /**
     * The seat that won the game, or -1; it also selects the winner's row on the score screen.
     */
    int winner;
    /**
     * Whether the talon is drawn face up.
     */
    boolean talonUp;
    String status = "";
    // How long a move stays on screen, in milliseconds.
    int pace = 700;
    /**
     * play runs only once the clock reaches this time, so each move stays visible for the set
     * pace.
     */
    long until;
    /**
     * Written by the UI thread in keyPressed and keyRepeated, read and cleared once per tick; only
     * the last key before a tick counts.
     */
    volatile int key;
    /**
     * run keeps looping only while this field holds its own thread, so setting it to null or
     * starting a new loop ends the old one after its current tick.
     */
    private volatile Thread loop;
    private final Random random = new Random();
    private TextBox nameBox;

    /**
     * Loads on a separate thread so the caller can poll loadProgress; finishLoading is meant to
     * follow once it reaches 100.
     */
    public void startLoading() {
        new Thread(new Runnable() {
            public void run() {
                load();
            }
        }).start();
    }

    void load() {
        cards = new EntityList();
        // Both arrays share one order, giving 9, J, Q, K, 10, A with 0, 2, 3, 4, 10 and 11 points:
        // 30 per suit, 120 in all. Card index is (suit - 1) * 6 + position.
        int[] types = { 1, 3, 4, 5, 2, 6 };
        int[] points = { 0, 2, 3, 4, 10, 11 };
        for (int suit = 1; suit <= 4; suit++) {
            for (int i = 0; i < 6; i++) {
                cards.add(types[i], suit, points[i], 0, 0);
            }
        }
        stats = new StatTable();
        rules = new GameState();
        rules.initDefaults();
        rules.initRows();
        rules.resetTimers();
        rules.clearCounts();
        rules.initFlags();
        loadProgress = 30;
        storage = new RecordStorage("CG1000");
        int[] values = storage.readInts("rules", 4);
        // The stored rules overwrite the defaults just set, value by value; when no record exists,
        // the defaults stay.
        for (int i = 0; values != null && i < values.length; i++) {
            rules.setValueAt(i, values[i]);
        }
        char[] names = storage.readChars("names");
        rules.copyScreen(names == null ? new char[0] : names);
        values = storage.readInts("players", 4);
        // The "players" record is 33 ints: 3 profile rows, then 15 flags at 3 to 17 and 15 counts
        // at 18 to 32, each i split as row i / 5, column i % 5. saveSettings writes the same
        // layout.
        for (int i = 0; values != null && i < 15; i++) {
            if (i < 3) {
                rules.setRowOffset(i, values[i]);
            }
            rules.setFlag(i / 5, i % 5, values[3 + i]);
            rules.setCount(i / 5, i % 5, values[18 + i]);
        }
        boolean[] on = storage.readBooleans("sound");
        if (on != null) {
            soundOn = on[0];
        }
        saved = storage.readInts("game", 4) != null;
        loadProgress = 60;
        sound = new SoundPlayer();
        sound.load(MUSIC);
        loadProgress = 80;
        // The AiThreads are created last, because they take the cards, stats and rules built
        // above.
        for (int p = 0; p < 3; p++) {
            ai[p] = new AiThread(p, stats, config, cards, this, rules);
            ai[p].start();
        }
        loadProgress = 100;
    }

    public void finishLoading() {
        setFullScreenMode(true);
        screen = MENU;
        startLoop();
    }

    /**
     * Stops the loop after its current tick and frees the sound; resume reloads the music but does
     * not start the loop.
     */
    public void pause() {
        loop = null;
        sound.release();
    }

    public void resume() {
        sound.load(MUSIC);
    }

    public void startLoop() {
        loop = new Thread(this);
        loop.start();
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            tick();
            repaint();
            sleep(40);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    protected void keyPressed(int keyCode) {
        key = keyCode;
    }

    protected void keyRepeated(int keyCode) {
        key = keyCode;
    }

    /**
     * Wraps a seat number for non-negative n: seat(2 + 1) is 0, so seat(x + 1) is the next seat to
     * play.
     */
    public static int seat(int n) {
        return n % 3;
    }

    /**
     * The highest bid for owner (player + 1): 120 and its marriages, with four aces under rule 502.
     */
    public int maxBid(int owner) {
        int bid = 120;
        for (int suit = 1; suit <= 4; suit++) {
            // Counts the seat's K (type 5) and Q (type 4) of the suit still in hand (primary 1);
            // both present is a marriage, worth levelValue(suit).
            if (cards.count(5, suit, 1, owner) + cards.count(4, suit, 1, owner) == 2) {
                bid += EntityList.levelValue(suit);
            }
        }
        if (rules.isBitSet(502) && cards.count(6, 0, 1, owner) == 4) {
            bid += EntityList.levelValue(6);
        }
        return bid;
    }

    /**
     * Both ends are included: randomBetween(0, 23) yields any card index.
     */
    public int randomBetween(int low, int high) {
        return low + random.nextInt(high - low + 1);
    }

    /**
     * What leading the card earns after the first trick: a marriage, which also sets the trump, or
     * with rule 502 an ace beside the three others.
     */
    public int meldValue(Entity card) {
        int owner = card.getSecondary();
        // A meld counts only when the acting seat (config[1]) is the trick leader (config[2]) and
        // at least one trick has been taken.
        if (config[1] != config[2] || config[7] == 0) {
            return 0;
        }
        // 9 - type maps Q (4) to K (5) and back, so the partner of the led card must still be in
        // the same hand; the trump and the seat that set it are recorded as a side effect.
        if ((card.getType() == 4 || card.getType() == 5) && cards.count(9 - card.getType(), card.getX(), 1, owner) > 0) {
            config[4] = card.getX();
            config[3] = owner - 1;
            return EntityList.levelValue(card.getX());
        }
        if (card.getType() == 6 && rules.isBitSet(502) && cards.count(6, 0, 1, owner) == 4) {
            return EntityList.levelValue(6);
        }
        return 0;
    }

    void tick() {
        // The key is read and cleared together, so each press is handled at most once.
        int k = key;
        key = 0;
        int action = k == 0 ? 0 : getGameAction(k);
        if (screen == MENU) {
            menuKey(action);
        } else if (screen == RULES) {
            rulesKey(k, action);
        } else if (screen == PLAYERS) {
            playersKey(k, action);
        } else if (screen == SCORE) {
            // After a normal round FIRE deals the next one. Once a winner exists, FIRE or 0 goes
            // back to the menu.
            if (action == FIRE && winner < 0) {
                screen = GAME;
                step = DEAL;
            } else if (action == FIRE || k == KEY_NUM0) {
                toMenu();
            }
        } else if (ask != 0) {
            answer(k, action);
        } else if (k == KEY_NUM0) {
            toMenu();
        } else if (System.currentTimeMillis() >= until) {
            play();
        }
    }

    private int[] menu() {
        // Maps menu rows to MENU_ITEMS positions, dropping Continue (1) when no game is saved.
        return saved ? new int[] { 0, 1, 2, 3, 4, 5 } : new int[] { 0, 2, 3, 4, 5 };
    }

    private void menuKey(int action) {
        int[] items = menu();
        if (action == UP || action == DOWN) {
            // Adding length - 1 modulo length steps back by one, so UP on the first row wraps to
            // the last.
            cursor = (cursor + (action == UP ? items.length - 1 : 1)) % items.length;
        } else if (action == FIRE) {
            int item = items[cursor];
            if (item == 0) {
                for (int p = 0; p < 3; p++) {
                    stats.reset(p);
                }
                for (int i = 0; i < 8; i++) {
                    config[i] = 0;
                }
                // Rounds are written from slot 1, so slot 0 stays as the zero totals the first
                // round's deltas start from.
                config[6] = 1;
                startRound();
            } else if (item == 1) {
                // The "game" record holds config's 8 values followed by every stat slot, as score
                // writes it; the saved config[6] already points at the next round.
                int[] values = storage.readInts("game", 4);
                for (int i = 0; i < 8; i++) {
                    config[i] = values[i];
                }
                for (int i = 0; i < StatTable.totalSlots(); i++) {
                    stats.setAt(i, values[8 + i]);
                }
                startRound();
            } else if (item == 2) {
                cursor = 0;
                screen = RULES;
            } else if (item == 3) {
                cursor = 0;
                screen = PLAYERS;
            } else if (item == 4) {
                soundOn = !soundOn;
                saveSettings();
            } else {
                saveSettings();
                storage.closeStore();
                sound.release();
                loop = null;
                CG1000.exitMidlet();
            }
        }
    }

    private void startRound() {
        screen = GAME;
        step = DEAL;
        status = "";
    }

    private void toMenu() {
        // Resets each AiThread, so a step interrupted by leaving does not carry over into the next
        // round.
        for (int p = 0; p < 3; p++) {
            ai[p].reset();
        }
        ask = 0;
        cursor = 0;
        screen = MENU;
    }

    /** The rule shown in row i of the Rules screen. */
    private static int ruleAt(int i) {
        // Walks the stages in hundreds until row i falls inside one; a row r rows past
        // offsetFor(stage) is rule stage + r.
        int stage = 0;
        while (i - GameState.offsetFor(stage) >= GameState.rowCountFor(stage)) {
            stage += 100;
        }
        return stage + i - GameState.offsetFor(stage);
    }

    private void rulesKey(int k, int action) {
        // The rule is taken from the cursor before any move, so FIRE, LEFT and RIGHT act on the
        // highlighted row.
        int rule = ruleAt(cursor);
        if (action == UP || action == DOWN) {
            cursor = (cursor + (action == UP ? LABELS.length - 1 : 1)) % LABELS.length;
        } else if (action == FIRE) {
            rules.toggle(rule);
        } else if (action == LEFT) {
            rules.decrement(rule);
        } else if (action == RIGHT) {
            rules.increment(rule);
        } else if (k == KEY_NUM1) {
            // Rounding down to the hundred gives the rule's stage, whose defaults are restored.
            rules.setupStage(rule - rule % 100);
        } else if (k == KEY_NUM0) {
            saveSettings();
            toMenu();
        }
    }

    private void playersKey(int k, int action) {
        if (action == UP || action == DOWN) {
            // Adding 2 modulo 3 steps up by one, so the cursor cycles over the three seats.
            cursor = (cursor + (action == UP ? 2 : 1)) % 3;
        } else if (action == LEFT || action == RIGHT) {
            // Cycles the seat's profile over 5 rows; adding 4 modulo 5 steps back by one.
            rules.setRowOffset(cursor, (rules.getRowOffset(cursor) + (action == LEFT ? 4 : 1)) % 5);
        } else if (action == FIRE) {
            rules.setFlagRow(cursor, (rules.getFlagRow(cursor) + 1) % GameState.flagCount());
        } else if (k == KEY_NUM1) {
            // The box opens with the trimmed name and holds at most rowWidth characters;
            // commandAction takes its result.
            nameBox = new TextBox("Name", name(cursor).trim(), GameState.rowWidth(), TextField.ANY);
            nameBox.addCommand(new Command("OK", Command.OK, 1));
            nameBox.setCommandListener(this);
            CG1000.getDisplay((CG1000) CG1000.midlet).setCurrent(nameBox);
        } else if (k == KEY_NUM0) {
            saveSettings();
            toMenu();
        }
    }

    /** The name box's OK: the name, padded to its 6 chars, goes to the seat's profile. */
    public void commandAction(Command command, Displayable displayable) {
        // getChars writes over the spaces from the start, so a shorter name keeps trailing spaces
        // up to the row width.
        char[] name = "      ".toCharArray();
        String text = nameBox.getString();
        text.getChars(0, text.length(), name, 0);
        rules.writeRow(cursor, name);
        saveSettings();
        CG1000.getDisplay((CG1000) CG1000.midlet).setCurrent(this);
    }

    private void put(String key, int[] values) {
        // A record that already exists is updated in place; otherwise it is written for the first
        // time.
        if (storage.readInts(key, 4) == null) {
            storage.writeInts(key, values, 4);
        } else {
            storage.updateInts(key, values, 4);
        }
    }

    private void saveSettings() {
        // Writes every rules value, the profile names, the "players" layout that load reads back,
        // and the sound switch.
        int[] values = new int[rules.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = rules.getValueAt(i);
        }
        put("rules", values);
        if (storage.readChars("names") == null) {
            storage.writeChars("names", rules.screen);
        } else {
            storage.updateChars("names", rules.screen);
        }
        values = new int[33];
        for (int i = 0; i < 15; i++) {
            if (i < 3) {
                values[i] = rules.getRowOffset(i);
            }
            values[3 + i] = rules.getFlag(i / 5, i % 5);
            values[18 + i] = rules.getCount(i / 5, i % 5);
        }
        put("players", values);
        boolean[] on = { soundOn };
        if (storage.readBooleans("sound") == null) {
            storage.writeBooleans("sound", on);
        } else {
            storage.updateBooleans("sound", on);
        }
    }

    private void hold(int millis) {
        until = System.currentTimeMillis() + millis;
    }

    private String name(int p) {
        return new String(rules.readRow(p));
    }

    /** Runs command c for player p on its AiThread: 3 done, 2 waiting. */
    private int command(int p, int c) {
        // Records the acting seat first, because the AiThread and meldValue read config[1].
        config[1] = p;
        ai[p].setCommand(c);
        int phase;
        // Polls every 5 ms while the thread reports phase 1, so the loop thread blocks until the
        // command ends or waits.
        while ((phase = ai[p].next()) == 1) {
            sleep(5);
        }
        return phase;
    }

    private void deal() {
        // Clears this round's slot, so a redeal starts the same slot over.
        stats.clearSlot(config[6]);
        for (int p = 0; p < 3; p++) {
            stats.table[p][5] = 0;
            stats.setBonus(p, 0);
            ai[p].clearTally();
        }
        config[3] = 0;
        config[4] = 0;
        config[7] = 0;
        // Primary 16 marks a card not yet dealt; its owner and flags are cleared too.
        for (int i = 0; i < 24; i++) {
            cards.get(i).setPrimaryAndSecondary(16, 0);
            cards.get(i).setShort(Entity.FLAGS_INDEX, 0);
        }
        // 7 cards to each hand, the last 3 to the talon.
        for (int n = 0; n < 24; n++) {
            Entity card;
            // Draws random indices until one is still undealt; the draw ends once each of the 24
            // cards is placed.
            do {
                card = cards.get(randomBetween(0, 23));
            } while (card.getPrimary() != 16);
            // Dealt in turn, n % 3 + 1 gives owners 1, 2, 3, 1, ...; draws 21 to 23 go to the
            // talon (primary 8) with owner 0.
            card.setPrimaryAndSecondary(n < 21 ? 1 : 8, n < 21 ? n % 3 + 1 : 0);
        }
        // The seat after the dealer opens with a forced bid of 100 and is asked first.
        config[0] = seat(config[5] + 1);
        stats.setMask(config[0], 100);
        turn = config[0];
        talonUp = false;
        step = HAND;
        if (soundOn) {
            sound.replay();
        }
    }

    private void play() {
        if (step == DEAL) {
            deal();
            return;
        }
        // Bit 16384 marks a pass: once both seats after the top bidder have passed, that bidder
        // takes the talon.
        if (step == BID && stats.hasBits(seat(config[0] + 1), 16384)
            && stats.hasBits(seat(config[0] + 2), 16384)) {
            step = TALON;
            turn = config[0];
            talonUp = true;
            status = name(turn) + " takes the talon";
            hold(2 * pace);
            return;
        }
        // Skips the seat holding the top bid and any seat that has passed, without a pause.
        if (step == BID && (turn == config[0] || stats.hasBits(turn, 16384))) {
            turn = seat(turn + 1);
            return;
        }
        // Three cards on the table (primary 2) close the trick before the next command.
        if (step == TRICK && cards.count(0, 0, 2, 0) == 3) {
            takeTrick();
            return;
        }
        int phase = command(turn, step);
        if (phase == 2 && ai[turn].isHuman()) {
            ask = step;
            // A bid opens 5 above the top bid and a contract at the seat's own bid; low keeps both
            // from going under that start.
            choice = step == BID ? stats.getMask(config[0]) + 5 : step == CONTRACT ? stats.getMask(turn) : 0;
            low = choice;
            // Starting at -1, moveCursor(1) lands on the first card from index 0 that the seat may
            // pick.
            cursor = -1;
            moveCursor(1);
            return;
        }
        // A computer's waiting phase is its request: a redeal, or a concession.
        done(phase == 2);
    }

    /** Carries out the result of the step for turn; yes asks for a redeal or concedes. */
    private void done(boolean yes) {
        // The thread's work for the step ends here, for computer and human alike.
        ai[turn].reset();
        ask = 0;
        // During passing, yes is a concession and is handled below, not as a redeal.
        if (yes && step != PASS) {
            status = name(turn) + " asks for a redeal";
            step = DEAL;
        } else if (step == HAND) {
            // From the opener round the table: back at the opener, the bidding starts.
            turn = seat(turn + 1);
            if (turn == config[0]) {
                step = BID;
            }
        } else if (step == BID) {
            // Only a strictly higher bid takes the top; a passing seat keeps its lower bid and
            // changes nothing.
            if (stats.getMask(turn) > stats.getMask(config[0])) {
                config[0] = turn;
            }
            status = name(turn) + (stats.hasBits(turn, 16384) ? " passes" : " bids " + stats.getMask(turn));
            turn = seat(turn + 1);
        } else if (step == TALON) {
            // The three talon cards join the top bidder's hand, which now holds 10.
            moveCards(8, 1, config[0] + 1);
            talonUp = false;
            step = PASS;
        } else if (step == PASS && yes) {
            // The concession count stays on the seat and is checked against rule 103 before the
            // next one.
            stats.addCounter(turn, 32768, 1);
            status = name(turn) + " concedes";
            score(true);
            // Returns without hold, since score switches to the score screen.
            return;
        } else if (step == PASS) {
            // Cards left at primary 32 become hand cards of the owner their secondary already
            // names.
            moveCards(32, 1, 0);
            status = name(turn) + " passes two cards";
            step = CONTRACT;
        } else if (step == CONTRACT) {
            status = name(turn) + " plays for " + stats.getMask(turn);
            // The declarer leads the first trick.
            config[2] = turn;
            step = TRICK;
        } else {
            // In TRICK, play moves on to the next seat until three cards are down.
            turn = seat(turn + 1);
        }
        hold(pace);
    }

    /** Moves the cards at primary from to primary to, owned by owner, or by their own secondary for 0. */
    private void moveCards(int from, int to, int owner) {
        for (int i = 0; i < 24; i++) {
            Entity card = cards.get(i);
            // Only cards at from move; with owner 0 each keeps its own owner.
            if (card.getPrimary() == from) {
                card.setPrimaryAndSecondary(to, owner == 0 ? card.getSecondary() : owner);
            }
        }
    }

    private void answer(int k, int action) {
        // cursor is kept within 0 to 23 by moveCursor, so this read is in range even when no card
        // is wanted.
        Entity card = cards.get(cursor);
        // 0 has no pass or concession meaning for a contract or a trick, so there it leaves for
        // the menu.
        if (k == KEY_NUM0 && (ask == TRICK || ask == CONTRACT)) {
            toMenu();
        } else if (ask == BID || ask == CONTRACT) {
            // Unless rule 501 is on, raising stops at maxBid: a hand with one marriage may bid up
            // to 120 plus that suit's levelValue.
            if ((action == UP || action == RIGHT) && (rules.isBitSet(501) || choice + 5 <= maxBid(turn + 1))) {
                choice += 5;
            } else if ((action == DOWN || action == LEFT) && choice - 5 >= low) {
                choice -= 5;
            } else if (action == FIRE) {
                stats.setMask(turn, choice);
                done(false);
            } else if (k == KEY_NUM0) {
                stats.setColumn(turn, 16384, true);
                done(false);
            }
        } else if (action == LEFT || action == RIGHT) {
            moveCursor(action == LEFT ? -1 : 1);
        } else if (ask == PASS && action == FIRE) {
            // The first card given goes to the next seat and the second to the one after: for seat
            // 0, choice 0 gives owner 2 and choice 1 gives owner 3.
            int to = seat(turn + 1 + choice) + 1;
            card.setPrimaryAndSecondary(1, to);
            // Passed cards show face up to all, except under closed passing (rule 2), where only
            // cards given to seat 0 are marked.
            card.setFlag(Entity.FLAG_BIT2, !rules.isBitSet(2) || to == 1);
            if (++choice == 2) {
                done(false);
            } else {
                moveCursor(1);
            }
        } else if (ask == PASS && k == KEY_NUM0) {
            // Rule 103 caps concessions: a seat with 3 already is refused and stays asked.
            if (rules.isBitSet(103) && stats.getCounter(turn, 32768) >= 3) {
                status = "No more concessions";
            } else {
                // Marks the concession on the seat; done(true) then counts it and scores the
                // round.
                stats.setColumn(turn, 32768, true);
                done(true);
            }
        } else if (ask == TRICK && action == FIRE) {
            // The meld is scored before the card leaves the hand, while the acting seat is still
            // the leader and its partner is counted in hand.
            stats.setBonus(turn, stats.getBonus(turn) + meldValue(card));
            card.setPrimaryAndSecondary(2, turn + 1);
            done(false);
        } else if (action == FIRE) {
            // For the hand and talon checks, FIRE accepts the redeal.
            done(true);
        } else if (k == KEY_NUM0) {
            if (ask == HAND) {
                // Bit 2048 records that the seat declined its hand redeal.
                stats.setColumn(turn, 2048, true);
            }
            done(false);
        }
    }

    /** Moves the cursor to the next card of turn's hand that may be picked. */
    private void moveCursor(int direction) {
        for (int n = 0; n < 24; n++) {
            // Steps with wraparound through at most 24 cards; when none qualifies the cursor ends
            // a full turn on.
            cursor = (cursor + direction + 24) % 24;
            if (cards.matchAt(cursor, 0, 0, 1, turn + 1, 0) != null && (ask != TRICK || legal(cards.get(cursor)))) {
                return;
            }
        }
    }

    /** The led suit, else a trump, else any card. */
    private boolean legal(Entity card) {
        // The led card is the table card (primary 2) owned by the leader; with none on the table,
        // any card may lead.
        Entity led = cards.findByFlags(2, config[2] + 1, 0, 0);
        if (led == null || card.getX() == led.getX()) {
            return true;
        }
        if (cards.count(0, led.getX(), 1, turn + 1) > 0) {
            return false;
        }
        // A seat out of the led suit must play trump if a trump is set and it holds one; otherwise
        // any card goes.
        return config[4] == 0 || card.getX() == config[4] || cards.count(0, config[4], 1, turn + 1) == 0;
    }

    private void takeTrick() {
        // Points double as rank order (9 < J < Q < K < 10 < A), so the leader's card is beaten by
        // a higher card of its suit or by a trump. For example, led Q of a suit, the 10 of it,
        // then a trump ace: the ace takes 3 + 10 + 11 = 24.
        Entity best = cards.findByFlags(2, config[2] + 1, 0, 0);
        int points = 0;
        for (int i = 0; i < 24; i++) {
            Entity card = cards.get(i);
            if (card.getPrimary() == 2) {
                points += card.getY();
                if (card.getX() == best.getX() ? card.getY() > best.getY() : card.getX() == config[4]) {
                    best = card;
                }
            }
        }
        // Owners are seat + 1, so the taker's seat is one less.
        int taker = best.getSecondary() - 1;
        // The three cards go to the taker's pile (primary 4), and the taker leads next.
        moveCards(2, 4, taker + 1);
        stats.setBonus(taker, stats.getBonus(taker) + points);
        status = name(taker) + " takes " + points;
        config[2] = taker;
        turn = taker;
        // 24 cards make 8 tricks of 3, so the eighth ends the round.
        if (++config[7] == 8) {
            score(false);
        } else {
            hold(pace);
        }
    }

    /**
     * Writes the round into slot config[6]: the contract won or lost, the others' points rounded
     * to 5, bolts, the dump and the barrel; then the next round is set up and the game saved, or
     * ended when a declarer on the barrel made the contract.
     */
    void score(boolean conceded) {
        int slot = config[6];
        int declarer = config[0];
        int bid = stats.getMask(declarer);
        winner = -1;
        for (int p = 0; p < 3; p++) {
            // The barrel is read from the previous slot's flag.
            boolean barrel = stats.hasFlag(p, slot - 1, 65536);
            // Adding 2 before the division rounds to the nearest 5: 42 gives 40, 43 gives 45.
            int gain = (stats.getBonus(p) + 2) / 5 * 5;
            if (conceded) {
                // On a concession the others get 60 under rule 100, else half the bid rounded up
                // to 5: bid 120 gives 129 / 10 * 5 = 60, bid 105 gives 55.
                gain = rules.isBitSet(100) ? 60 : (bid + 9) / 10 * 5;
            }
            if (p == declarer) {
                // The declarer scores the bid when its points reach it and it did not concede,
                // else loses the bid.
                gain = stats.getBonus(p) >= bid && !conceded ? bid : -bid;
            }
            // A declarer on the barrel who makes the contract wins; its total is taken from
            // counter 524288, and the rest of the bookkeeping is skipped.
            if (p == declarer && barrel && gain > 0) {
                stats.setValue(p, slot, stats.getCounter(p, 524288));
                winner = p;
                continue;
            }
            // A seat on the barrel keeps only losses; gains there do not count.
            stats.setSum(p, slot, barrel ? Math.min(gain, 0) : gain);
            // A bolt is a round in which the seat took no trick, counted only when the round was
            // played out.
            if (!conceded && cards.count(0, 0, 4, p + 1) == 0) {
                bolt(p, slot);
            }
            // With rule 201 on, a total equal to that rule's number is reset to 0.
            if (rules.isBitSet(201) && stats.getValue(p, slot) == rules.getCounter(201)) {
                stats.setValue(p, slot, 0);
            }
            // Below 880 the barrel count restarts; at or over 880 the total is held at 880 and the
            // barrel flag set.
            if (stats.getValue(p, slot) < 880) {
                stats.setCounter(p, 65536, 0);
            } else if (barrel && stats.getCounter(p, 65536) == 2) {
                // The third round on the barrel without a win.
                stats.setValue(p, slot, 880 - 120);
                stats.setCounter(p, 65536, 0);
            } else {
                if (barrel) {
                    stats.addCounter(p, 65536, 1);
                }
                stats.setValue(p, slot, 880);
                stats.setFlag(p, slot, 65536, true);
            }
        }
        // The slot and dealer advance before saving, so the saved game resumes at the next round.
        config[6]++;
        config[5] = seat(config[5] + 1);
        if (winner >= 0) {
            // A finished game bumps the games counts, deletes the saved game and drops Continue
            // from the menu.
            rules.bumpCounts();
            storage.deleteRecords("game");
            saved = false;
            saveSettings();
        } else {
            // Record layout: config's 8 values, then every stat slot in getAt order, as menuKey
            // reads it back.
            int[] values = new int[8 + StatTable.totalSlots()];
            for (int i = 0; i < values.length; i++) {
                values[i] = i < 8 ? config[i] : stats.getAt(i - 8);
            }
            put("game", values);
            saved = true;
        }
        screen = SCORE;
    }

    private void bolt(int p, int slot) {
        // Bit 131072 marks the bolt on this slot and counts it on the seat.
        stats.setFlag(p, slot, 131072, true);
        stats.addCounter(p, 131072, 1);
        // With rule 203, every third bolt counted costs 120 and starts the count over.
        if (rules.isBitSet(203) && stats.getCounter(p, 131072) == 3) {
            stats.subtract(p, slot, 120);
            stats.setCounter(p, 131072, 0);
        }
        // Column 7 is the run of bolts in a row that setFlag keeps.
        if (rules.isBitSet(202) && stats.table[p][7] == 3) {
            stats.subtract(p, slot, 120);
            stats.table[p][7] = 0;
        }
    }

    protected void paint(Graphics g) {
        g.setFont(FONT);
        g.setColor(0x006000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (screen == GAME) {
            drawGame(g);
        } else if (screen == MENU) {
            int[] items = menu();
            String[] rows = new String[items.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = MENU_ITEMS[items[i]] + (items[i] == 4 ? (soundOn ? ": on" : ": off") : "");
            }
            // On the menu, cursor is a row of menu(), not a MENU_ITEMS position.
            drawList(g, "1000", rows, cursor);
        } else if (screen == RULES) {
            String[] rows = new String[LABELS.length];
            for (int i = 0; i < rows.length; i++) {
                int rule = ruleAt(i);
                int number = rules.getCounter(rule);
                // 2000 is used as "no number", so rules without a value show none.
                rows[i] = (rules.isBitSet(rule) ? "[x] " : "[  ] ") + rule + " " + LABELS[i]
                    + (number == 2000 ? "" : " " + number);
            }
            drawList(g, "Rules: FIRE, LEFT/RIGHT, 1 defaults", rows, cursor);
        } else if (screen == PLAYERS) {
            String[] rows = new String[3];
            for (int p = 0; p < 3; p++) {
                rows[p] = "#" + (rules.getRowOffset(p) + 1) + " " + name(p) + " " + KINDS[rules.getFlagRow(p)]
                    + ", games " + rules.getCount(p, rules.getRowOffset(p));
            }
            drawList(g, "Players: LEFT/RIGHT, FIRE, 1 name", rows, cursor);
        } else {
            // score has already advanced config[6], so the round just played is one slot back, and
            // its points are the change from the slot before.
            int slot = config[6] - 1;
            String[] rows = new String[4];
            for (int p = 0; p < 3; p++) {
                int points = stats.getValue(p, slot) - stats.getValue(p, slot - 1);
                rows[p] = name(p) + "  " + (points > 0 ? "+" : "") + points + "  = " + stats.getValue(p, slot)
                    + (stats.hasFlag(p, slot, 65536) ? " barrel" : "") + (stats.hasFlag(p, slot, 131072) ? " bolt" : "");
            }
            rows[3] = winner >= 0 ? name(winner) + " wins the game" : "FIRE: next round";
            drawList(g, "Round " + slot, rows, winner);
        }
    }

    private void drawList(Graphics g, String title, String[] rows, int selected) {
        int height = FONT.getHeight() + 2;
        // Scrolls so the selected row sits about 6 rows down without running past the end: with 20
        // rows fitting on screen, 23 rows and row 10 selected, first = min(4, 5) = 4.
        int first = Math.max(0, Math.min(selected - 6, rows.length - getHeight() / height + 2));
        g.setColor(0xFFFF00);
        g.drawString(title, 2, 2, Graphics.TOP | Graphics.LEFT);
        for (int i = first; i < rows.length; i++) {
            // Rows start one row below the title; rows past the bottom edge fall outside the
            // canvas.
            int y = (i - first + 1) * height + 6;
            g.setColor(i == selected ? 0xFFFF00 : 0xFFFFFF);
            g.drawString((i == selected ? "> " : "  ") + rows[i], 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawGame(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // Cards drawn so far in each hand, and in the talon.
        int[] seen = new int[4];
        for (int i = 0; i < 24; i++) {
            Entity card = cards.get(i);
            int p = card.getSecondary() - 1;
            if (card.getPrimary() == 1) {
                // Cards are face up for a human seat, or when marked face up by passing.
                boolean up = ai[p].isHuman() || card.hasFlag(Entity.FLAG_BIT2);
                // Seat 0's hand lies spread along the bottom, 17 px apart; seats 1 and 2 overlap
                // at 8 px in the top left and right halves.
                int x = p == 0 ? 2 + seen[p] * 17 : (p == 1 ? 2 : width / 2) + seen[p] * 8;
                // The selected card is raised 6 px while a card is being picked.
                int y = (p == 0 ? height - 86 : 14) - ((ask == PASS || ask == TRICK) && i == cursor ? 6 : 0);
                drawCard(g, card, x, y, up);
                seen[p]++;
            } else if (card.getPrimary() == 2) {
                // Table cards are placed by owner: seat 0 lower centre, seats 1 and 2 to its left
                // and right.
                drawCard(g, card, width / 2 - 10 + (p == 0 ? 0 : p == 1 ? -30 : 30), p == 0 ? 92 : 72, true);
            } else if (card.getPrimary() == 8) {
                drawCard(g, card, width / 2 - 34 + seen[3]++ * 24, 72, talonUp);
            }
        }
        g.setColor(0xFFFFFF);
        for (int p = 0; p < 3; p++) {
            String bid = stats.hasBits(p, 16384) ? " pass" : stats.getMask(p) > 0 ? " " + stats.getMask(p) : "";
            // Each seat shows the total of the last scored slot, its bid or pass, and a star for
            // the top bidder.
            g.drawString(name(p) + " " + stats.getValue(p, config[6] - 1) + bid + (p == config[0] ? "*" : ""),
                p == 2 ? width / 2 : 2, p == 0 ? height - 100 : 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("Round " + config[6] + (config[4] > 0 ? "  Trump " + SUITS[config[4]] + " " + name(config[3]) : "")
            + (step == TRICK ? "  Trick " + (config[7] + 1) : ""), 2, 46, Graphics.TOP | Graphics.LEFT);
        g.drawString(status, 2, height - 36, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFF00);
        g.drawString(prompt(), 2, height - 20, Graphics.TOP | Graphics.LEFT);
    }

    private void drawCard(Graphics g, Entity card, int x, int y, boolean up) {
        g.setColor(up ? 0xFFFFFF : 0x2040C0);
        g.fillRect(x, y, 20, 28);
        g.setColor(0);
        g.drawRect(x, y, 20, 28);
        if (up) {
            // Suits 3 and 4 are drawn red, the others black.
            g.setColor(card.getX() >= 3 ? 0xD00000 : 0);
            g.drawString(RANKS[card.getType()], x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(SUITS[card.getX()], x + 2, y + 13, Graphics.TOP | Graphics.LEFT);
        }
    }

    private String prompt() {
        if (ask == HAND) {
            // Bit 4096 means the redeal is offered for four 9s; otherwise the hand is under rule
            // 401's number.
            return "Redeal, " + (stats.hasBits(turn, 4096) ? "four 9s" : "under " + rules.getCounter(401)) + "? FIRE, 0 no";
        } else if (ask == TALON) {
            // Bit 536870912 means the talon redeal is for two 9s; otherwise it is under rule 400's
            // number.
            return "Talon redeal, " + (stats.hasBits(turn, 536870912) ? "two 9s" : "under " + rules.getCounter(400))
                + "? FIRE, 0 no";
        } else if (ask == BID) {
            return "Bid " + choice + "? UP/DOWN, FIRE, 0 pass";
        } else if (ask == CONTRACT) {
            return "Contract " + choice + "? UP/DOWN, FIRE";
        } else if (ask == PASS) {
            // choice counts the cards already given, so this names the seat that gets the next
            // one.
            return "Card for " + name(seat(turn + 1 + choice)) + ": FIRE, 0 concede";
        } else if (ask == TRICK) {
            return "Play: LEFT/RIGHT, FIRE";
        }
        return "";
    }
}
