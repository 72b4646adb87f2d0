package unnamed;

/**
 * AI worker thread that executes move planning for one computer player.
 * Handles the AI command codes in a signal-wait loop that suspends when idle.
 *
 * Phase states: 0=idle, 1=working, 2=waiting-for-input, 3=done.
 */
public final class AiThread implements Runnable {

    /** ID of the player this thread controls. */
    private int      unitId;
    /** The controlled player's ID plus one, used for entity list queries. */
    private int      nextUnitId;

    /** Shared table of flags, values and masks per player. */
    private StatTable     board;
    /** Shared player state array (indices 0..7 are read by the planners). */
    public   int[]  config;

    /** Current piece being examined while scanning the entity list. */
    private  Entity       piece;

    /** The game, for the highest bid, coin tosses and meld values. */
    private  GameEngine       engine;
    /** Entity list for counting and matching pieces. */
    private  EntityList   lookup;
    /** Global rules evaluator (used for reading flags and counters). */
    private  GameState    rules;

    /** The underlying Java thread instance. */
    private  Thread           thread;

    /** Wakeup flag checked by the wait loop in {@link #run}. */
    private boolean        signaled;
    /** Current command code dispatched from the run loop. */
    private int            command;
    /** Current execution phase of the worker. */
    private int            phase;

    /** Delay in milliseconds before each wait cycle. */
    private int            sleepMillis = 20;
    
    /** Selection state kept between turns (state code + direction). */
    public int[]    tally    = new int[] { 0, 0 };

    /**
     * Creates a new AI worker thread for the given player.
     *
     * @param playerId   ID of the player controlled by this thread
     * @param flags      shared flag/value storage
     * @param playerCfg  shared player state array
     * @param elems      entity list for piece counting and matching
     * @param game       the game canvas
     * @param gameRules  global rules evaluator
     */
    public AiThread(int playerId, StatTable flags, int[] playerCfg, EntityList elems, GameEngine game, GameState gameRules)
    {
        this.unitId     = playerId;
        this.nextUnitId = playerId + 1;
        board      = flags;
        config     = playerCfg;
        lookup     = elems;
        engine     = game;
        rules      = gameRules;
    }

    
    /**
     * Starts the background thread.
     *
     * @return {@code true} if the thread started successfully
     */
    public final boolean start( )
    {
        boolean started = true;
        
        try
        {
            thread = new Thread( this );
            thread.start();
        }
        catch (IllegalThreadStateException e) {
            started = false;
        }
        catch (IllegalArgumentException e) {
            started = false;
        }
        
        // The start happens before the flag is cleared, so a signal set in between would be lost;
        // here the flag only resets to idle.
        clearSignal();
        
        return started;
    }
    
    /**
     * Assigns a new command and wakes the thread to process it.
     *
     * @param commandCode  the command to execute
     */
    public final synchronized void setCommand( int commandCode ) {
        command = commandCode;
        phase   = 1;
        signal();
    }
    
    /**
     * Resets the thread to the idle state and releases the wait lock.
     */
    public final synchronized void reset( ) {
        command  = 0;
        phase = 0;
        notifyAll();
        clearSignal();
    }
    
    /**
     * Sets the signal flag and wakes the thread.
     */
    private synchronized void signal() {
        signaled = true;
        notifyAll();
    }

    /**
     * Clears the signal flag.
     */
    private synchronized void clearSignal()
    {
        signaled = false;
    }
    
    /**
     * Marks the current command as complete by entering the done phase.
     */
    public final synchronized void finish( )
    {
        phase = 3;
        notifyAll();
        clearSignal();
    }
    
    /**
     * Sets the phase to "waiting for player input" and clears the signal flag.
     */
    private synchronized void markWaiting( ) {
        phase = 2;
        clearSignal();
    }
    
    /**
     * Clears the two-slot tally buffer and resets the thread.
     */
    public final void clearTally( ) {
        for(int i=0; i < tally.length; i++)
            tally[i] = 0;
        
        reset();
    }
    
    /**
     * Reads the current phase. A done phase (3) is consumed and reset to idle (0).
     *
     * @return the current phase value
     */
    public final synchronized int next( )
    {
        int ret = phase;
        
        // Done is reported once: the caller sees 3 a single time, then idle.
        if (phase == 3)
            phase = 0;
        
        return ret;
    }

    /**
     * Tests whether this seat is played by a human (kind 0).
     *
     * @return {@code true} if the human answers this seat's steps
     */
    public final synchronized boolean isHuman( )
    {
        if (rules.getFlagRow(unitId) == 0)
            return true;
        else
            return false;
    }

    /**
     * Main worker loop that blocks until a command arrives, then
     * dispatches to the planning method for {@link #command}.
     */
    public final void run( )
    {
        
        while (true)
        {
            try
            {
                // Sleep first so a new signal is not handled immediately after finishing. The wait
                // loop guards against spurious wakeups, and interruption falls through to the
                // dispatch.
                Thread.sleep(sleepMillis);
                
                synchronized (this) {
                    // command is read after the lock is released, and an unknown code leaves
                    // signaled set, so the loop keeps spinning on it.
                    while (!signaled) {
                        wait();
                    }
                }
            }
            catch (InterruptedException e) { }

            
            
            if (command == 2)
            {
                decideHandRedeal();
            }
            else if (command == 3)
            { 
                bid();
            }
            else if (command == 5)
            { 
                passCards();
            }
            else if (command == 4)
            { 
                decideTalonRedeal();
            }
            else if (command == 8)
            { 
                chooseContract();
            }
            else if (command == 6)
            { 
                playCard();
            }
        }
    }
    
    /**
     * Decides whether to ask for a hand redeal and records the
     * decision in the board flags.
     */
    private void decideHandRedeal( )
    {
        boolean nines = false;

        if (rules.isBitSet(403)
            && lookup.count(1, 0, 1, nextUnitId) == 4)
            nines = true;

        boolean fewPoints = false;

        int points = 0;

        for (int i = EntityList.lastIndex; i >= EntityList.firstIndex; --i)
        {
            piece = lookup.matchAt(i, 0, 0, 1, nextUnitId, 0);

            if (piece != null)
                points += piece.getY();
        }

        if (rules.isBitSet(401)) {
            if (points < rules.getCounter(401))
                fewPoints = true;
        }

        boolean mayAsk = true;

        if (rules.isBitSet(404))
        {
            if (config[0] != unitId)
                mayAsk = false;
        }

        
        if (isHuman())
        {
            if (!nines && !fewPoints)
            {
                // Column 2048 records "declined"; 4096 and 8192 record which trigger applied
                // before waiting for the player's input.
                board.setColumn(unitId, 2048, true);
                finish();
                return;
            }
            else if (!mayAsk)
            {
                board.setColumn(unitId, 2048, true);
                finish();
                return;
            }
            else
            {
                board.setColumn(unitId, 4096, nines);
                board.setColumn(unitId, 8192, fewPoints);

                // Waiting leaves the phase at 2, for the controller to resume via setCommand or
                // reset.
                markWaiting();
                return;
            }
        }


        boolean weak = false;

        // An estimate under 100 means the hand is weak enough to consider a redeal.
        if (100 > estimate(false))
            weak = true;

        if ((rules.getFlagRow(unitId) > 1)
            && (nines || fewPoints)
            && weak
            && mayAsk)
        {
            board.setColumn(unitId, 4096, nines);
            board.setColumn(unitId, 8192, fewPoints);

            markWaiting();
            return;
        }
        else
        {
            board.setColumn(unitId, 2048, true);
            finish();
            return;
        }
    }


    /**
     * Decides whether to pass, or raises this player's bid
     * based on a comparison of estimated strengths.
     */
    private void bid( )
    {
        // Column 16384 already set means the player passed earlier, so nothing is
        // recalculated.
        if (board.hasBits(unitId, 16384))
        { 
            finish();
            return;
        }

        if (rules.isBitSet(200))
        {
            // config[6]-1 indexes the previous turn's value; when config[6] is 0 this index is -1.
            if (rules.getCounter(200) >= board.getValue(unitId, config[6] - 1))
            {
                board.setColumn(unitId, 16384, true);
                finish();
                return;
            }
        }


        if (!rules.isBitSet(501)
            && engine.maxBid(nextUnitId) <= board.getMask(config[0]))
        {
            board.setColumn(unitId, 16384, true);
            finish();
            return;
        }

        if (isHuman())
        {
            markWaiting();
            return;
        }


        if (!board.hasBits(unitId, 16384))
        {

            int handValue = estimate(false);

            int topBid = board.getMask(config[0]);

            boolean neighbourOnBarrel = false;


            int nextPlayer = GameEngine.seat(unitId + 1);
            int playerAfter = GameEngine.seat(unitId + 2);

            if (!board.hasBits(nextPlayer, 16384) && (board.hasFlag(nextPlayer, config[6] - 1, 65536)))
                neighbourOnBarrel = true;
            else if (!board.hasBits(playerAfter, 16384) && ( board.hasFlag(playerAfter, config[6] - 1, 65536) ))
                neighbourOnBarrel = true;

            boolean longOnBarrel = false;

            if (config[6] - 2 >= 0 && board.hasFlag(unitId, config[6] - 1, 65536) && board.hasFlag(unitId, config[6] - 2, 65536))
                longOnBarrel = true;


            boolean kingOrQueenInEverySuit = false;
            int kingOrQueenSuits = 0;

            for (int i = 1; i <= 4; i++)
            {
                if (lookup.count(5, i, 1, nextUnitId) == 1
                    || lookup.count(4, i, 1, nextUnitId) == 1)
                    kingOrQueenSuits++;
            }

            if (kingOrQueenSuits == 4 && lookup.count(6, 0, 1, nextUnitId) >= 1)
                kingOrQueenInEverySuit = true;


            int raise = 0;

            // Above computer level 1, a shortfall under 45 still counts in this player's favour.
            if (handValue > topBid)
                raise++;
            else if ((rules.getFlagRow(unitId) > 1) && (handValue + 45 > topBid))
                raise++;

            if (kingOrQueenInEverySuit && engine.randomBetween(0, 1) == 1)
                raise--;

            // Note the precedence: (!neighbourOnBarrel && !longOnBarrel) || either value >= 120.
            if (!neighbourOnBarrel && !longOnBarrel || handValue >= 120 || topBid >= 120)
            {
                if (raise > 0) {
                    // Raise this player's mask 5 above the reference player's mask, that is,
                    // outbid it.
                    board.setMask(unitId, board.getMask(config[0]) + 5);
                }
                else {
                    board.setColumn(unitId, 16384, true);
                }
            }
            else
            {
                // When a neighbour or this player holds flag 65536 and both values are
                // under 120, the mask is fixed at 120 instead.
                board.setMask(unitId, 120);
            }
        }


        finish();
        return;
    }


    /**
     * Decides whether to ask for a talon redeal and records the
     * decision in the board flags.
     */
    private void decideTalonRedeal( )
    {



        boolean nines = false;

        if (rules.isBitSet(402) && lookup.count(1, 0, 8, 0) >= 2 )
            nines = true;

        boolean fewPoints = false;

        if (rules.isBitSet(400))
        {
            int points = 0;

            for (int i = EntityList.lastIndex; i >= EntityList.firstIndex; --i)
            {
                piece = lookup.matchAt(i, 0, 0, 8, 0, 0);

                if (piece != null)
                    points += piece.getY();
            }


            if (points < rules.getCounter(400))
                fewPoints = true;
        }



        if (isHuman())
        {
            board.setColumn(unitId, 536870912, nines);
            board.setColumn(unitId, 268435456, fewPoints);

            if (!nines && !fewPoints)
            {
                finish();
                return;
            }
            else
            {
                markWaiting();
                return;
            }
        }


        boolean weak = false;

        if (board.getMask(unitId) > estimate(true))
            weak = true;

        board.setColumn(unitId, 536870912, nines);
        board.setColumn(unitId, 268435456, fewPoints);

        if ((!nines && !fewPoints) || !weak)
        {
            finish();
            return;
        }
        else
        {
            markWaiting();
            return;
        }
    }

    /**
     * The declarer's pass. Either flags a concession, or passes
     * cards to the two other players until two of them wait at
     * primary 32.
     */
    private void passCards( )
    {

        if (isHuman())
        {
            markWaiting();
            return;
        }
        
        
        boolean onBarrel = board.hasFlag(unitId, config[6] - 1, 65536);

        int[] countsA = countSureTricks(1, nextUnitId, false);
        int[] countsB = findMarriages(1, nextUnitId);
        
        
        int fourAces = 0;
        
        
        if (rules.isBitSet(502) && lookup.count(6, 0, 1, nextUnitId) == 4 && lookup.count(2, 0, 1, nextUnitId) > 0)
            fourAces = 1;


        boolean strongSuit = false;

        int[] counts = new int[] {0, 0, 0, 0, 0};
        
        
        for (int i = 1; i <= 4; ++i) {
            if (countsB[i] != 0)
            {
                if (lookup.find(6, i, 1, nextUnitId, 0, 0) != null)
                    counts[i] += 2;
                
                if (lookup.find(2, i, 1, nextUnitId, 0, 0) != null)
                    counts[i] += 2;
                
                if (lookup.find(3, i, 1, nextUnitId, 0, 0) != null)
                    counts[i]++;
                
                if (lookup.find(1, i, 1, nextUnitId, 0, 0) != null)
                    counts[i]++;

                
                if (counts[i] >= 4) {
                    strongSuit = true;
                }
            }
        }
        
        
        boolean manyTricks = false;
        
        if (countsA[0] >= 8) {
            manyTricks = true;
        }

        
        boolean boltRisk = false;
        
        int nextPlayer = GameEngine.seat(unitId + 1), playerAfter = GameEngine.seat(unitId + 2);
        
        if ( rules.isBitSet(203) && ( board.getCounter(nextPlayer, 131072) == 2 || board.getCounter(playerAfter, 131072) == 2 ) )
            boltRisk = true;
        else if ( rules.isBitSet(202) && config[6] - 2 >= 0 )
        {
            if ( board.hasFlag(nextPlayer, config[6] - 1, 131072) && board.hasFlag(nextPlayer, config[6] - 2, 131072) )
                boltRisk = true;
            else if ( board.hasFlag(playerAfter, config[6] - 1, 131072) && board.hasFlag(playerAfter, config[6] - 2, 131072) )
                boltRisk = true;
        }
        

        
        int graded = 1;
        
        int existing = 0;
        
        int estimated;
        
        if ((estimated = estimate(false)) < board.getMask(unitId) )
            existing = 1;


        if (manyTricks)
        {
            if (existing != 0)
            {
                graded = 0;
            }
            else if (estimated > 120 && estimated < 130 && boltRisk)
            {
                graded = 0;
            }
        }
        
        
        boolean concede = false;
        
        if (countsA[0] == 0 || existing != 0)
        {
            boolean mayConcede = true;

            boolean duplicateRule = rules.isBitSet(201);

            int concedeReasons = 0;

            if (rules.isBitSet(103) && board.getCounter(unitId, 32768) >= 3 )
                mayConcede = false;

            int evaluation = board.getMask(unitId);


            if (rules.isBitSet(100) )
                evaluation = 120;


            int neighbourA = GameEngine.seat(unitId + 1);
            int neighbourB = GameEngine.seat(unitId + 2);

            if (board.hasFlag(neighbourA, config[6] - 1, 65536) || board.hasFlag(neighbourB, config[6] - 1, 65536))
                concedeReasons += 2;
            
            // 555 and 880 are compared with a neighbour's previous value plus half this player's
            // evaluation; integer division rounds the half down (for example, 125/2 = 62).
            if (duplicateRule && ( board.getValue(neighbourA, config[6] - 1) + evaluation / 2 == 555 || board.getValue(neighbourB, config[6] - 1) + evaluation / 2 == 555 ))
                concedeReasons += 1;
            
            if ( onBarrel )
                concedeReasons += 1;
            
            if ( board.getValue(neighbourA, config[6] - 1) + evaluation / 2 >= 880 || board.getValue(neighbourB, config[6] - 1) + evaluation / 2 >= 880 )
                concedeReasons -= 2;
            
            if (duplicateRule && board.getValue(unitId, config[6] - 1)-board.getMask(unitId) == 555 )
                concedeReasons -= 2;

            
            int delta = 0;

            // Assignment in the condition: delta is set only when both tallies are non-zero, and
            // only a positive gap under 20 costs 2.
            if (countsA[0] > 0 && countsB[0] > 0 && ( delta = ( board.getMask(unitId) - estimated ) ) > 0)
            {
                if (delta < 20)
                    concedeReasons -= 2;
            }

            // The else branch requires concedeReasons == 0, which the first branch already
            // covers, so it can never add a case.
            if ( mayConcede && ( concedeReasons >= 0 ) )
                concede = true;
            else if ( (mayConcede && (concedeReasons == 0) ) && ( engine.randomBetween( 0, 1 ) == 0 ) )
                concede = true;
        }


        if ( concede )
        {
            board.setColumn(unitId, 32768, true);

            markWaiting();
            return;
        }
        else if (graded != 0)
        {
            // Grade each direction
            
            int receiver = 1;
            
            int[] counts2 = new int[] {0, 0, 0, 0, 0};
                
            for (int i = 1; i <= 4; i++) {
                if (countsB[i] <= 0)
                    continue;
                
                
                counts2[i] += lookup.count(6, i, 1, nextUnitId);
                counts2[i] += counts[i];
                
                counts2[i] += i;
            }
            
            
            // Drop weakly graded directions
            
            if ( ( countsB[0] == 2 && !strongSuit || countsB[0] > 2 ) )
            {
                for (int i = 1; i <= 4; ++i) {
                    if (counts2[i] < 4) {
                        countsB[i] = 0;
                        countsB[0]--;
                        counts[i] = 0;
                        counts2[i] = 0;
                    }
                }
            }
            
             
            // Move pieces one at a time until the list reports the target state
            
            boolean excessHeavyUnit = false;
            boolean canDeployTwo = false;
            boolean canDeployThree = false;
            
            // The loop repeats until exactly two pieces are on level 32. Every pass must move one
            // piece there, or the loop does not end.
            while (lookup.count(0, 0, 32, 0) != 2)
            {

                if (fourAces != 0 || lookup.count(6, 0, 1, nextUnitId) <= 1)
                    canDeployTwo = true;

                if (fourAces != 0 && lookup.count(2, 0, 1, nextUnitId) <= 1)
                    canDeployThree = true;

                if (fourAces == 0 && countsB[0] == 1 )
                    if (lookup.count(5, 0, 1, nextUnitId) + lookup.count(4, 0, 1, nextUnitId) == 2)
                        excessHeavyUnit = true;


                int[] counts3 = new int[] {0, 0, 0, 0, 0};

                for (int i = 1; i <= 4; ++i) {
                    if (lookup.count(0, i, 1, nextUnitId) == 0) {
                        // Empty directions get 100 so the lowest-grade search skips them.
                        counts3[i] = 100;
                    }
                    else
                    {
                        counts3[i] += countsA[i]*2;
                        
                        counts3[i] += countsB[i];
                        counts3[i] += counts[i];
                        
                        if (lookup.count(5, i, 1, nextUnitId) + lookup.count(4, i, 1, nextUnitId) == 1)
                            counts3[i]++;

                        if (countsB[i] == 0 && lookup.count(0, i, 1, nextUnitId) - countsA[i] > 0)
                            counts3[i] -= 2;
                    }
                }


                boolean deployed = false;
                    
                // A direction with no allowed piece is set to 100 and the search retries. Once every
                // direction is at 100, the exclusions are lifted and each direction with pieces is
                // graded 0 again.
                do {

                    // Retrieve lowest graded direction
                    int bestDirection = 1;
                    int bestThreat = counts3[1];
                    

                    for (int i = 1; i <= 4; ++i)
                    {
                        if (counts3[i] < bestThreat)
                        {
                            bestDirection = i;
                            bestThreat = counts3[i];
                        }
                    }
                    

                    boolean concentratedOnly = false;
                        
                        
                    if (lookup.count(5, bestDirection, 1, nextUnitId) + lookup.count(4, bestDirection, 1, nextUnitId) == 1
                        && lookup.count(0, bestDirection, 1, nextUnitId) == 2
                        && lookup.count(2, bestDirection, 1, nextUnitId) == 1)
                        concentratedOnly = true;


                    for (int i = EntityList.firstIndex; i <= EntityList.lastIndex; ++i)
                    {
                        piece = lookup.matchAt(i, 0, bestDirection, 1, nextUnitId, 0);


                        if (piece == null)
                            continue;


                        // Disallowed piece types

                        if (canDeployTwo && piece.getType() == 6)
                            continue;


                        if (excessHeavyUnit && (piece.getType() == 5 || piece.getType() == 4))
                            continue;


                        if (canDeployThree && piece.getType() == 2)
                            continue;


                        if (concentratedOnly && (piece.getType() == 5 || piece.getType() == 4))
                            continue;


                        // Deploy
                            
                        piece.setPrimaryAndSecondary(0x20, GameEngine.seat(unitId + receiver) + 1);
                        piece.setFlag(Entity.FLAG_BIT8, true);
                            

                        if (rules.isBitSet(2) && piece.getSecondary() != 1)
                            piece.setFlag(Entity.FLAG_BIT2, false);
                        else 
                            piece.setFlag(Entity.FLAG_BIT2, true);


                        // Alternate the target neighbour
                        if (receiver == 1)
                            receiver = 2;


                        deployed = true;
                        break;
                    }


                    // Direction has no usable piece left

                    if (!deployed)
                        counts3[bestDirection] = 100;

                    if (!deployed && bestThreat >= 100)
                    {
                        canDeployTwo = canDeployThree = excessHeavyUnit = false;
                        for (int i = 1; i <= 4; ++i)
                            if (lookup.count(0, i, 1, nextUnitId) > 0)
                                counts3[i] = 0;
                    }

                 }
                 while (!deployed);
            }
        }
        else
        {
            int receiver = 1;
            
            int[] counts3 = new int[] {0, 0, 0, 0, 0};
                
                
            // Surplus pieces above 8 on level 1 are moved off one per pass. counts3 keeps
            // accumulating across passes and is never reset.
            while (lookup.count(0, 0, 1, nextUnitId) > 8) {
                for (int i = 1; i <= 4; ++i) {
                    if (countsA[i] >= 4)
                        counts3[i]++;
                    
                    if (countsA[i] == 3 && lookup.count(5, i, 1, nextUnitId) == 0)
                        counts3[i]--;

                    counts3[i] -= (lookup.count(0, i, 1, nextUnitId) - countsA[i])*3;

                    // Empty directions get 100 so the lowest-grade search skips them.
                    if (lookup.count(0, i, 1, nextUnitId) == 0)
                        counts3[i] = 100;
                }
                
                
                // Retrieve lowest graded direction
                
                int bestDirection = 1;
                int bestThreat = counts3[1];

                for (int i = 1; i <= 4; ++i) {
                    if (counts3[i] < bestThreat) {
                        bestDirection = i;
                        bestThreat = counts3[i];
                    }
                }
                
                
                piece = lookup.findFirst(bestDirection, 1, nextUnitId);
                
                piece.setPrimaryAndSecondary(0x20, GameEngine.seat(unitId + receiver) + 1);
                piece.setFlag(Entity.FLAG_BIT8, true);
                
                
                if (rules.isBitSet(2) && piece.getSecondary() != 1) {
                    piece.setFlag(Entity.FLAG_BIT2, false);
                }
                else {
                    piece.setFlag(Entity.FLAG_BIT2, true);
                }
                
                
                // Alternate the target neighbour
                
                if (receiver == 1){
                    receiver = 2;
                }
            }
        }



        finish();
        return;
    }

    /**
     * Computes a new mask value for the player at {@code config[1]},
     * rounded down to a multiple of 5 and never below its current mask.
     */
    private void chooseContract( )
    {

        if (isHuman())
        {
            markWaiting();
            return;
        }


        if (!board.hasBits(unitId, 33554432))
        {
            
            boolean bestPosition = board.hasFlag(unitId, config[6] - 1, 65536);

            // The value recorded last turn raises or lowers this cap; at 880 it reaches 0.
            int thresholdDefault = 880 - board.getValue(unitId, config[6] - 1);
            
            int thresholdMinimum = 120;
            
            if (rules.isBitSet(3))
                thresholdMinimum = 125;
            
            int pathDiff = 1000;
            
            if (rules.isBitSet(201)) {
                pathDiff = Math.abs( ( rules.getCounter(201) - board.getValue(unitId, config[6] - 1) ));
            }
                
                
            int threatLevel = engine.maxBid(nextUnitId);
                
            int currentMask;
            // Take the higher of the current mask and the estimate, then round down to a multiple
            // of 5; for example, max(118, 127)=127 becomes 125.
            int bestValue = Math.max( currentMask = board.getMask(config[1]), estimate(false)), bestIndex = bestValue - bestValue % 5;
                    
                
            // Without any type 6 piece and with rule 500 off, the mask is left where it is.
            if (!rules.isBitSet(500) && lookup.count(6, 0, 1, nextUnitId) == 0)
                bestIndex = currentMask;
                
                
            if (bestPosition)
            {
                // When close to the minimum (within 10) and the threat reaches it, the mask snaps
                // up to the minimum; for example, 115 with a minimum of 120 becomes 120.
                if (thresholdMinimum > bestIndex && thresholdMinimum - bestIndex <= 10 && threatLevel >= thresholdMinimum)
                {
                    bestIndex = thresholdMinimum;
                }
                else if (currentMask >= thresholdMinimum )
                {
                    bestIndex = currentMask;
                }
                else if (currentMask < thresholdMinimum && bestIndex >= thresholdMinimum )
                {
                    bestIndex = thresholdMinimum;
                }
            }
            else if (bestIndex > thresholdDefault)
            {
                if (currentMask >= thresholdDefault )
                    bestIndex = currentMask;
                else
                    bestIndex = thresholdDefault;
            }
            else if (bestIndex == pathDiff)
            {
                if (bestIndex > currentMask)
                    bestIndex -= 5;
                else if (bestIndex < threatLevel)
                    bestIndex += 5;
            }
            
            
            // The new mask never falls below the current mask.
            if (bestIndex < currentMask)
                bestIndex = currentMask;

            
            board.setMask(config[1], bestIndex);
        }


        finish();
        return;
    }

    /**
     * Plays a card. Picks it depending on the
     * turn gap between {@code config[1]} and {@code config[2]} and the
     * selection state kept in {@link #tally}, then awards its meld value as a
     * bonus and puts the card on the table.
     */
    private void playCard( )
    {

        int gap = 0;
        
        if (config[1] >= config[2])
        {
            gap = config[1] - config[2];
        }
        else
        {
            // The gap wraps with modulus 3: for example config[1]=0 and config[2]=2 gives 3-2=1.
            gap = 3 - ( config[2] - config[1] );
        }
        
        
        int[] countsA = countSureTricks(1, nextUnitId, true);
        

        int[] trumpWinners = countTrumpWinners(nextUnitId);
        

        int trump = config[4];
        
        // Values above 4 are not directions, so they are folded to 0, meaning none.
        if (trump > 4)
            trump = 0;
        
        
        
        int iResult = 0;
        
        int levelFirst = 0;
        int levelNext = 0;
        int quantity = 0;
        
        
        if (isHuman())
        {
            markWaiting();
            return;
        }
        
        Entity entity = null;
        

        int[] candidates = findMarriages(1, nextUnitId);
        
        
        int[] counts2 = scoreDirections(1, nextUnitId, candidates, true);
        
        
        int[] counts = new int[] {0, 0, 0, 0, 0};
        
                
        for (int i = 1; i <= 4; ++i) {
            if (candidates[i] > 0) {
                counts[i] += lookup.count(6, i, 1, nextUnitId);
                counts[i] += counts2[i];
                // Adding the direction index breaks ties between otherwise equal scores in favour
                // of the higher direction.
                counts[i] += i;
            }
        }
        
        
        if (gap == 0)
        {
            if (config[7] == 0)
            {
                if (lookup.count(6, 0, 1, nextUnitId) == 0) {
                    
                    if (lookup.count(2, 0, 1, nextUnitId) > 0) {
                        entity = null;
                        
                        for (int i = 1; i <= 4; i++) {
                            if (lookup.find(2, i, 1, nextUnitId, 0, 0) != null && lookup.find(5, i, 1, nextUnitId, 0, 0) != null && candidates[i] != 0) {
                                entity = lookup.find(5, i, 1, nextUnitId, 0, 0);
                                
                                break;
                            }
                        }
                        
                        
                        if (entity == null) {
                            for (int i = 1; i <= 4; i++) {
                                if (lookup.find(2, i, 1, nextUnitId, 0, 0) != null && lookup.find(5, i, 1, nextUnitId, 0, 0) != null) {
                                    entity = lookup.find(5, i, 1, nextUnitId, 0, 0);
                                    
                                    break;
                                }
                            }
                        }
                        
                        
                        if (entity == null) {
                            for (int i = 1; i <= 4; i++) {
                                if (lookup.find(2, i, 1, nextUnitId, 0, 0) != null && lookup.findFirst(i, 1, nextUnitId).getType() != 2) {
                                    entity = lookup.findFirst(i, 1, nextUnitId);
                                    
                                    break;
                                }
                            }
                        }
                        
                        
                        if (entity == null) {
                            entity = lookup.findFirst(0, 1, nextUnitId);
                        }
                    }
                    else
                    {
                        entity = lookup.findFirst(0, 1, nextUnitId);
                    }
                }
                else
                {
                    if (rules.isBitSet(502) && lookup.count(6, 0, 1, nextUnitId) == 4 && lookup.count(2, 0, 1, nextUnitId) > 0) {

                        entity = lookup.find(2, 0, 1, nextUnitId, 0, 0);
                        
                        if (entity != null) {
                            // tally[0] selects the follow-up strategy on later turns and tally[1]
                            // holds the direction it refers to. State 1 is consumed on the next
                            // turn; states 2 and 3 persist until they reset themselves to 0.
                            tally[0] = 1;
                            tally[1] = entity.getX();
                        }
                    }
                    else if (candidates[0] > 0)
                    {
                        tally[0] = 2;
                        tally[1] = indexOfMax(countsA);
                        entity   = lookup.find(6, tally[1], 1, nextUnitId, 0, 0);
                    }
                    else
                    {
                        tally[0] = 3;
                        tally[1] = indexOfMax(countsA);
                        entity   = lookup.find(6, tally[1], 1, nextUnitId, 0, 0);
                    }
                }
            }
            else
            {
                if (candidates[0] > 0 && trump > 0)
                {
                    if (config[3] != unitId)
                    {
                        if (lookup.count(0, 0, 4, nextUnitId) > 0)
                            tally[0] = 4;
                    }
                }
                
                if (tally[0] == 1) {
                    
                    entity   = lookup.find(6, tally[1], 1, nextUnitId, 0, 0);
                    
                    // State 1 is one-shot: it goes back to 0 after its type 6 piece is played.
                    tally[0] = 0;
                }
                else if (tally[0] == 2)
                {
                    if (countsA[0] != 0)
                    {
                        entity = findTopCard(tally[1]);
                        
                        if (entity == null) {
                            tally[1] = indexOfMax(countsA);
                            entity   = findTopCard(tally[1]);
                        }
                        
                        
                        if (candidates[0] == 1 && entity != null)
                            if (entity.getType() == 5)
                                if (lookup.find(4, entity.getX(), 1, nextUnitId, 0, 0) != null)
                                    tally[0] = 0;

                    }
                    else
                    {
                        entity = lookup.find(4, indexOfMax(counts), 1, nextUnitId, 0, 0);
                        
                        tally[0] = 0;
                    }
                    
                    
                }
                else if (tally[0] == 3)
                {
                    iResult = tally[1];
                    
                    
                    // A stored direction of 0, or one with nothing left to tally, is replaced by
                    // the current best. If even that is 0, the state falls back to 0.
                    if ( iResult == 0 || countsA[iResult] == 0 ) {
                        iResult  = indexOfMax(countsA);
                        tally[1] = iResult;

                        if (iResult == 0)
                        {
                            tally[0] = 0;
                        }
                    }
                    
                    
                    entity = lookup.findLast(iResult, 1, nextUnitId);
                }
                else if (tally[0] == 4)
                {
                    entity         = findTopCard(trump);
                        
                    if (entity == null)
                        entity = lookup.find(4, indexOfMax(counts), 1, nextUnitId, 0, 0);
                            
                    tally[0]       = 0;
                }
                else
                {
                    if (candidates[0] != 0)
                    {
                        entity = findTopCard(trump);
                        
                        if (entity == null) {
                            entity = lookup.find(4, indexOfMax(counts), 1, nextUnitId, 0, 0);
                        }
                        
                        tally[0] = 4;
                    }
                    else
                    {
                        if (trumpWinners[0] > 0 && trump != 0)
                        {
                            entity     = findTopCard(trump);
                            boolean navigation = isFullyBlocked();
                            
                            
                            // The trump piece is dropped when this direction's own count plus
                            // its level 4 count make 6 and every direction is blocked.
                            if ((iResult = lookup.count(0, trump, 1, nextUnitId) ) + lookup.count(0, trump, 4, 0) == 6 && entity != null && navigation)
                            {
                                entity = null;
                            }
                        }
                            

                        if (entity == null && countsA[0] > 0)
                        {
                            entity = lookup.findLast(indexOfMax(countsA), 1, nextUnitId);
                        }
                        // Final resort
                        else if (entity == null) {
                            iResult = 0;
                            
                            if (trumpWinners[0] > 0) {
                                iResult = suitOfLowestCard(trumpWinners);
                            }
                            
                            entity = lookup.findFirst(iResult, 1, nextUnitId);
                        }
                    }
                }
            }
        }
        else if (gap == 1)
        {
            Entity target = lookup.findByFlags(2, config[2] + 1, 0, 0);
            
            
            if (target != null)
            {
                boolean linkState = true;
 
                
                if (trump != 0 && candidates[0] == 0 && trumpWinners[0] == 0 && config[3] == config[0] && board.getBonus(config[0]) < board.getMask(config[0]) && config[7] != 0 )
                    if (GameEngine.seat(unitId + 1) != config[3])
                        linkState = false;
                
                
                quantity = target.getX();
                
                
                boolean empty = false;

                if (lookup.find(0, quantity, 1, nextUnitId, 0, 0) != null)
                    empty = true;


                if (countsA[quantity] == 0 && trumpWinners[0] == 0 || linkState == false )
                {
                    entity = lookup.findFirst(quantity, 1, nextUnitId);
                    
                    if (entity == null && trump != 0) {
                        entity = lookup.findFirst(trump, 1, nextUnitId);
                    }
                    
                    if (entity == null) {
                        entity = findDiscard(nextUnitId);
                    }
                }
                else
                {
                    if (empty && quantity != trump)
                    {
                        if (countsA[quantity] == 1) {
                            entity = lookup.findLast(quantity, 1, nextUnitId);
                        }
                        else if (countsA[quantity] > 1)
                        {
                            int majority = lookup.count(0, quantity, 1, nextUnitId) + 1, tie = majority + lookup.count(0, quantity, 4, 0);
                            
                            
                            // Assignment inside the condition: entity first takes the last piece.
                            // If that piece is not type 6, or the tie/type 2 test holds,
                            // findCardAbove replaces it, and a null from that falls through to
                            // the first piece.
                            if (((entity = lookup.findLast(quantity, 1, nextUnitId)).getType() != 6
                                    || tie <= 4 && target.getType() != 2 && lookup.find(2, quantity, 1, nextUnitId, 0, 0) == null)
                                && (entity = findCardAbove(quantity)) == null)
                            {
                                entity = lookup.findFirst(quantity, 1, nextUnitId);
                            }
                            
                        }
                        else
                        {
                            entity = lookup.findFirst(quantity, 1, nextUnitId);
                        }
                    }
                    else if (empty && quantity == trump)
                    {
                        entity = lookup.findLast(quantity, 1, nextUnitId);
                            
                        if (entity != null)
                        {
                            if (entity.getY() < target.getY())
                            {
                                entity = lookup.findFirst(quantity, 1, nextUnitId);
                            }
                        }
                    }
                    else
                    {
                        if (trump != 0 && lookup.count(0, trump, 1, nextUnitId) > 0)
                            entity = lookup.findFirst(config[4], 1, nextUnitId);
                        else
                            entity = lookup.findFirst(0, 1, nextUnitId);
                        
                    }
                }
            }
        }
        else
        {
            piece = lookup.findByFlags(2, config[2] + 1, 0, 0);
            

            if (piece != null)
            {
                if (lookup.count(0, piece.getX(), 1, nextUnitId) > 0)
                {
                    entity = lookup.findLast(piece.getX(), 1, nextUnitId);
                    
                    if (entity != null && entity.getY() < piece.getY())
                    {
                        entity = lookup.findFirst(piece.getX(), 1, nextUnitId);
                    }
                }
                else
                if (lookup.count(0, config[4], 1, nextUnitId) > 0 && config[4] > 0 && config[4] <= 4)
                {
                    entity = lookup.findFirst(config[4], 1, nextUnitId);
                }
                else
                {
                    entity = findDiscard(nextUnitId);
                }
            }
        }
        
        
        // Final resort
        
        if (entity == null) {
            // Every branch may leave entity null, so this last resort runs. If it still yields
            // null, the bonus and flag updates below need a piece.
            entity = lookup.findFirst(0, 1, nextUnitId);
        }
        
        
        
        board.setBonus( config[1], board.getBonus( config[1] ) + engine.meldValue( entity ) );
            
        entity.setPrimaryAndSecondary(0x02, nextUnitId);
        entity.setFlag(Entity.FLAG_BIT8, true);
            
        
        
        finish();
        return;
    }

    /**
     * Estimates strategic strength from the direction tallies, candidate
     * directions and the level values of the entity list.
     *
     * @param referenceLevel  if {@code true}, scan level 9 instead of level 1
     * @return the estimated strength score
     */
    private int estimate( boolean referenceLevel )
    {

        int focalPoint = 1;

        if (referenceLevel)
        {
            focalPoint = 9;
        }


        // In reference mode with no type 6 piece and rule 500 off, the strength is 0, which makes
        // decideTalonRedeal's mask comparison succeed for any positive mask.
        if (referenceLevel && lookup.count(6, 0, focalPoint, nextUnitId) == 0 && !rules.isBitSet(500) )
            return 0;


        int[] countsA = countSureTricks(focalPoint, nextUnitId, false);

        int[] countsB = findMarriages(focalPoint, nextUnitId);


        boolean fourAces = false;

        if (rules.isBitSet(502) && lookup.count(6, 0, focalPoint, nextUnitId) == 4 && lookup.count(2, 0, 0, nextUnitId) > 0)
            fourAces = true;


        boolean strongSuit = false;
        
        int[] counts = new int[] {0, 0, 0, 0, 0};
       
       
        for (int i=1; i <= 4; i++)
        {
            if (countsB[i] != 0)
            {
                if (lookup.find(6, i, focalPoint, nextUnitId, 0, 0) != null)
                    counts[i] += 2;
                    
                if (lookup.find(2, i, focalPoint, nextUnitId, 0, 0) != null)
                    counts[i] += 2;
                
                
                if (lookup.find(3, i, focalPoint, nextUnitId, 0, 0) != null)
                    counts[i] += 1;
                    
                if (lookup.find(1, i, focalPoint, nextUnitId, 0, 0) != null)
                    counts[i] += 1;

                
                if (counts[i] >= 4)
                    strongSuit = true;
            }
                
            // counts[0] collects the total for all directions, but only per-direction entries are
            // used below.
            counts[0] += counts[i];
        }


        // Generate grades for each direction
            
        int[] counts2 = new int[] {0, 0, 0, 0, 0};

        for (int i=1; i <= 4; i++)
        {

            if (countsB[i] > 0)
            {
                counts2[i] += lookup.count(6, i, focalPoint, nextUnitId);
                counts2[i] += counts[i];


                counts2[i] += i;
            }
        }


        // Drop weakly graded directions

        if ( ( countsB[0] == 2 && !strongSuit || countsB[0] > 2 ) )
        {
            for (int i=1; i <= 4; ++i) {
                if (counts2[i] < 4)
                {
                    countsB[i] = 0;
                    countsB[0]--;


                    counts[i] = 0;
                    counts2[i] = 0;
                }
            }
        }


        int evaluation = 0;

        for (int i=1; i <= 4; i++)
        {
            if (countsB[i] > 0)
                evaluation += EntityList.levelValue(i);
        }
        

        if (fourAces)
            evaluation += EntityList.levelValue(6);


        int counter = 0;

        for (int i=1; i <= 4; i++)
        {
            // Each direction adds the larger of its piece tally and its type weight; levelScore
            // then turns the sum into points.
            counter += Math.max(countsA[i], counts[i]);
        }

        evaluation += EntityList.levelScore(counter);

        return evaluation;
    }

    /**
     * Selects a piece of the requested direction, trying types
     * 6, 2, 5, 4, 3 and 1 in that order.
     *
     * @param quantity  the direction column (1-4)
     * @return the selected piece, or null
     */
    private Entity findTopCard(int quantity)
    {
        Entity entity = null;
        
        // Each type is taken only if this player owns one in the direction. The chain moves on to
        // the next type only while the current type is absent for this player but present on level
        // 4. So the search stops with null at the first type missing from both.
        if ((entity = lookup.find(6, quantity, 1, nextUnitId, 0, 0) ) == null
            && lookup.find(6, quantity, 4, 0, 0, 0) != null
            && (entity = lookup.find(2, quantity, 1, nextUnitId, 0, 0) ) == null
            && lookup.find(2, quantity, 4, 0, 0, 0) != null
            && (entity = lookup.find(5, quantity, 1, nextUnitId, 0, 0) ) == null
            && lookup.find(5, quantity, 4, 0, 0, 0) != null
            && (entity = lookup.find(4, quantity, 1, nextUnitId, 0, 0) ) == null
            && lookup.find(4, quantity, 4, 0, 0, 0) != null
            && (entity = lookup.find(3, quantity, 1, nextUnitId, 0, 0) ) == null
            && lookup.find(3, quantity, 4, 0, 0, 0) != null)
            entity = lookup.find(1, quantity, 1, nextUnitId, 0, 0);
        
        return entity;
    }

    /**
     * Finds the first piece of types 1 to 6 in the given direction whose
     * Y value exceeds that of the level-2 reference piece.
     *
     * @param quantity  the direction column (1-4)
     * @return the matching piece, or null
     */
    private Entity findCardAbove(int quantity)
    {
        Entity entity = null;
        Entity entityComparative = null;
        
        if ((entityComparative = lookup.find(0, quantity, 2, 0, 0, 0) ) != null)
        {
            for (int i=1; i <= 6; ++i)
            {
                if ((entity = lookup.find(i, quantity, 1, nextUnitId, 0, 0) ) != null
                    && entity.getY() > entityComparative.getY() )
                    break;

                entity = null;
            }
        }
        
        return entity;
    }

    /**
     * Checks whether every direction holds a type 5 or type 4 piece
     * on level 1 (for this player) or level 6.
     *
     * @return {@code true} if all four directions are blocked
     */
    private boolean isFullyBlocked( )
    {

        int blockCount     = 0;
        boolean blocked          = false;

        for (int i=1; i <= 4; i++)
            if (lookup.find(5, i, 1, nextUnitId, 0, 0) != null
                || lookup.find(5, i, 6, 0, 0, 0) != null
                || lookup.find(4, i, 1, nextUnitId, 0, 0) != null
                || lookup.find(4, i, 6, 0, 0, 0) != null)
            {
                blockCount++;
            }

        if (blockCount == 4) {
            blocked = true;
        }
            

        return blocked;
    }

    /**
     * Tallies pieces per direction. When {@code pierce} is true, compares
     * the piece types owned by this player against the others' by priority;
     * otherwise counts pieces on the given level.
     *
     * @param lower    level to count on (non-pierce mode)
     * @param quantity owner to count for (non-pierce mode)
     * @param pierce   if {@code true}, use priority-based comparison
     * @return an array with [0]=total, [1..4]=per-direction counts
     */
    private int[] countSureTricks(int lower, int quantity, boolean pierce)
    {
        int piercing = 0;
        
        int cache = 0;


        int[] counts = new int[] {0, 0, 0, 0, 0};
        
        int trump = config[4];
        
        if (trump > 4)
            trump = 0;
        
        
        for (int i=1; i <= 4; i++)
        {
            if (pierce)
            {
                // Priority comparisons
                
                if (trump == i)
                    continue;
                    
                int selfPriority = 0;
                int otherPriority = 0;
                
                for (int a=EntityList.lastIndex; a >= EntityList.firstIndex; a--)
                {
                    Entity entity = null;
                
                    if ((entity = lookup.matchAt(a, 0, i, 0, 0, 0) ) != null)
                    {
                        if (entity.getPrimary() == 1 || entity.getPrimary() == 2)
                        {
                            if (entity.getSecondary() == nextUnitId)
                            {
                                if (entity.getType() == 6) { selfPriority |= 0x01; }
                                else if (entity.getType() == 2) { selfPriority |= 0x02; }
                                else if (entity.getType() == 5) { selfPriority |= 0x04; }
                                else if (entity.getType() == 4) { selfPriority |= 0x08; }
                                else if (entity.getType() == 3) { selfPriority |= 0x10; }
                                else if (entity.getType() == 1) { selfPriority |= 0x20; }
                            }
                            else
                            {
                                if (entity.getType() == 6) { otherPriority |= 0x01; }
                                else if (entity.getType() == 2) { otherPriority |= 0x02; }
                                else if (entity.getType() == 5) { otherPriority |= 0x04; }
                                else if (entity.getType() == 4) { otherPriority |= 0x08; }
                                else if (entity.getType() == 3) { otherPriority |= 0x10; }
                                else if (entity.getType() == 1) { otherPriority |= 0x20; }
                            }
                        }
                    }
                }
                
                
                // Each win of self over other on a lower-ranked bit also removes the highest
                // opposing bit, so one owned type can outweigh a stronger opposing type. The scan
                // stops at the first bit where only the other side has the type.
                piercing = 0x40;
                
                // Bits run from type 6 (0x01) up to type 1 (0x20), so the scan visits types in the
                // order 6, 2, 5, 4, 3, 1.
                for (int a=0x01; a < 0x40; a <<= 1)
                {
                    if ((selfPriority&a) > (otherPriority&a))
                    {
                        counts[i]++;
                        
                        // Cancel the highest remaining opposing bit
                        if (piercing != 0)
                        {
                            // Shift the scan bit down until it lands on a set bit of
                            // otherPriority, then clear it; the scan starts at 0x40, one above the
                            // highest type bit, so the first cancelled bit is the highest opposing
                            // type still present. If no opposing bit is left, piercing reaches 0
                            // and the mask ~0 clears nothing.
                            do {
                                piercing     >>>= 1;
                            }
                            while ((otherPriority&piercing) == 0 && piercing != 0);
                            
                            otherPriority &= ~piercing;
                        }
                    }
                    else if ((selfPriority&a) < (otherPriority&a))
                    {
                        break;
                    }
                }
            }
            else
            {
                cache = lookup.count(0, i, lower, quantity);
                Entity wild = lookup.find(6, i, lower, quantity, 0, 0);

                // A direction keeps its raw count when it is empty, holds six pieces, or holds
                // five including a type 6 piece. Otherwise a type 6 piece gives just 1, unless a
                // type 2 piece is also present, which restores the raw count. Without a type 6
                // piece the count stays 0.
                if ((cache == 5 && wild != null) || cache == 6 || cache == 0)
                {
                    counts[i] = cache;
                }
                else if (wild != null)
                {
                    counts[i]++;
                        
                    if (lookup.find(2, i, lower, quantity, 0, 0) != null)
                    {
                        counts[i] = cache;
                    }
                }
            }
        }

        
        // Index 0 is always rebuilt as the sum of the four direction counts, so callers can test
        // it for "any at all".
        counts[0] = counts[1] + counts[2] + counts[3] + counts[4];

        
        return counts;
    }

    /**
     * Finds a fallback piece by scoring each direction and picking the
     * first piece of the lowest-scored direction.
     *
     * @param quantity  owner to select for
     * @return the selected entity, or null
     */
    private Entity findDiscard(int quantity)
    {
        int[] counts = new int[] {2000, 0, 0, 0, 0};
        int[] directions = new int[] {0, 0, 0, 0, 0, 0};
        
        int cache = 0, result = 0;
        
        Entity entity = null;
        Entity entityComparative = null;
        
        
        for (int i = 1; i <= 4; ++i) {
            if ((cache = lookup.count(0, i, 1, quantity)) == 0) {
                counts[i] = 1000;
            }
            else
            {
                
                // A direction with exactly two pieces including type 2 but no type 6 anywhere gets
                // +100; a lone type 6 piece with at most 4 on level 6 gets +200; lower totals are
                // preferred.
                if (lookup.find(2, i, 1, quantity, 0, 0) != null && cache == 2 && lookup.find(6, i, 1, quantity, 0, 0) == null && lookup.find(6, i, 6, 0, 0, 0) == null) {
                    counts[i] += 100;
                }
                else if (lookup.find(6, i, 1, quantity, 0, 0) != null && cache == 1 && lookup.count(0, i, 6, 0) <= 4) {
                    counts[i] += 200;
                }
                
                entity = lookup.findFirst(i, 1, quantity);
                
                counts[i] += entity.getY();


                directions[i] = entity.getType();
            }
        }
        
        
        result = 0;
        
        for (int i = 1; i <= 4; ++i) {
            if (counts[i] < counts[0]) {
                result = i;
                counts[0] = counts[i];
            }
        }

        // If every direction is empty, result stays 0 and directions[0]=0 is searched with
        // direction 0.
        return lookup.find(directions[result], result, 1, quantity, 0, 0);
    }

    /**
     * Evaluates the slot chain (types 6, 2, 5, 4, 3, 1) for the direction
     * stored in {@code config[4]}.
     *
     * @param quantity  owner to check for
     * @return an array with [0]=slots counted, [1]=the direction checked
     */
    private int[] countTrumpWinners(int quantity)
    {
        int flag = 0;
        
        int[] result = new int[] { 0, 0 };
        

        // Directions outside 1..4 yield {0, 0}, so callers treat result[0] == 0 as "nothing to
        // play here".
        if (config[4] < 1 || config[4] > 4)
            return result;
            
        result[1] = config[4];
        
        
        if (lookup.find(6, config[4], 1, quantity, 0, 0) != null) {
            flag = 1;
            
            
            result[0]++;
        }
        else if (lookup.find(6, config[4], 4, 0, 0, 0) != null)
        {
            flag = 1;
        }
        
        // A piece counts as a slot only when every earlier type in the chain 6, 2, 5, 4, 3, 1 has
        // already been seen, whether this player owns it or it sits on level 4.
        if (lookup.find(2, config[4], 1, quantity, 0, 0) != null && (flag&0x01) == 0x01)
        {
            flag |= 0x02;
            
            
            result[0]++;
        }
        else if (lookup.find(2, config[4], 4, 0, 0, 0) != null)
        {
            flag |= 0x02;
        }
        
        if (lookup.find(5, config[4], 1, quantity, 0, 0) != null && (flag&0x03) == 0x03)
        {
            flag |= 0x04;
            
            
            result[0]++;
        }
        else if (lookup.find(5, config[4], 4, 0, 0, 0) != null)
        {
            flag |= 0x04;
        }
        
        if (lookup.find(4, config[4], 1, quantity, 0, 0) != null && (flag&0x07) == 0x07)
        {
            flag |= 0x08;
            
            
            result[0]++;
        }
        else if (lookup.find(4, config[4], 4, 0, 0, 0) != null)
        {
            flag |= 0x08;
        }
        
        if (lookup.find(3, config[4], 1, quantity, 0, 0) != null && (flag&0x0F) == 0x0F)
        {
            flag |= 0x10;
            
            
            result[0]++;
        }
        else if (lookup.find(3, config[4], 4, 0, 0, 0) != null)
        {
            flag |= 0x10;
        }
        
        if (lookup.find(1, config[4], 1, quantity, 0, 0) != null && (flag&0x1F) == 0x1F)
        {
            result[0]++;
        }
        
        
        return result;
    }

    /**
     * Returns the X value of the lowest-Y first piece among the
     * directions other than {@code countsA[1]}.
     *
     * @param countsA  array whose element 1 names the direction to skip
     * @return the X value of the chosen piece, or 0 if none was found
     */
    private int suitOfLowestCard(int[] countsA)
    {
        int current = 0, threat = 100, nearest = 0;
        
        Entity entity = null;
        
        
        for (int i = 1; i <= 4; ++i) {
            // countsA[1] here is countTrumpWinners' direction (config[4]), which is skipped; threat
            // starts at 100, so pieces with Y of 100 or more are never chosen.
            if (i == countsA[1])
            	continue;
            
            
            current = i;
            
            if ((entity = lookup.findFirst(current, 1, nextUnitId) ) != null
                && entity.getY() < threat )
            {
                threat = entity.getY();
                nearest   = entity.getX();
            }
        }

        return nearest;
    }

    /**
     * Scores the candidate directions.
     *
     * @param level        level to count on
     * @param quantity     owner to count for
     * @param directions   candidate directions (non-zero entries are scored)
     * @param limit        if {@code true}, score by piece count with penalties
     * @return an array of scores per direction
     */
    private int[] scoreDirections(int level, int quantity, int[] directions, boolean limit)
    {
        int[] counts = new int[] {0, 0, 0, 0, 0};
        
        for (int i = 1; i <= 4; ++i) {
            if (directions[i] != 0) {
                if (limit)
                {
                    counts[i] = lookup.count(0, i, level, quantity);


                    int delta = lookup.count(0, i, 4, 0) + counts[i];


                    if (counts[i] == 5 && lookup.find(6, i, level, quantity, 0, 0) != null)
                    {
                        continue;
                    }

                    if (counts[i] == 6)
                    {
                        continue;
                    }

                    // The type 6 and type 2 checks use nextUnitId rather than quantity.
                    if (lookup.find(6, i, 1, nextUnitId, 0, 0) == null && lookup.find(6, i, 4, 0, 0, 0) == null)
                    {
                        counts[i]--;
                    }


                    if (lookup.find(2, i, 1, nextUnitId, 0, 0) == null && lookup.find(2, i, 4, 0, 0, 0) == null && delta <= 4 )
                    {
                        counts[i]--;
                    }
                }
                else
                {
                    if (lookup.find(6, i, 1, nextUnitId, 0, 0) != null)
                        counts[i] += 2;
                    
                    if (lookup.find(2, i, 1, nextUnitId, 0, 0) != null)
                        counts[i] += 2;
                    
                    
                    if ((lookup.find(3, i, 1, nextUnitId, 0, 0) ) != null)
                        counts[i]++;
                    
                    if ((lookup.find(1, i, 1, nextUnitId, 0, 0) ) != null)
                        counts[i]++;
                }
            }
        }

        return counts;
    }

    /**
     * Finds directions holding exactly one type 4 and one type 5 piece.
     *
     * @param levelStart  level to count on
     * @param owner       owner to count for
     * @return an array where index 0 is the candidate count; indices 1..4 hold the direction or 0
     */
    private int[] findMarriages(int levelStart, int owner)
    {
        int[] list = new int[] { 0, 0, 0, 0, 0 };

        
        for (int i=1; i <= 4; i++)
        {
            if (lookup.count(4, i, levelStart, owner) == 1 && lookup.count(5, i, levelStart, owner) == 1)
            {
                list[i] = i;
                list[0]++;
            }
        }
        
        
        return list;
    }
    
    /**
     * Returns the index (from 1) of the largest positive value.
     * Ties are resolved by preferring the lower index.
     *
     * @param list  the array to search
     * @return the index of the largest element, or 0 if none is positive
     */
    private static int indexOfMax(int[] list)
    {
        int k = 0, value = 0;


        // Starts at index 1 because index 0 holds a total, and the strict > keeps the lowest index
        // on ties.
        for (int i=1; i < list.length; i++)
            if (list[i] > value)
            {
                value = list[i];
                k = i;
            }


        return k;
    }
}
