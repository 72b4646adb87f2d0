/*
 * A fixed-capacity list of at most 24 entities, filled in order by add. Queries take optional
 * criteria, where 0 means "match anything" and primaryMask matches when any bit is shared.
 * countMatching, count, find and findByFlags walk from slot 0 and stop at the first empty slot.
 * findFirst and findLast walk the static firstIndex..lastIndex window through matchAt. Two static
 * tables turn a level number into a value or a score.
 */
package unnamed;

public final class EntityList {
    private Entity[] items = new Entity[24];
    private int count = 0;
    /**
     * Inclusive bounds for findFirst and findLast; being static, they are shared by every
     * EntityList instance.
     */
    public static int lastIndex = 23;
    public static int firstIndex = 0;

    public final boolean add(int type, int x, int y, int level, int extra) {
        // count reaches 24 when every slot is filled; further adds are refused and return false.
        if (count > 23) {
            return false;
        } else {
            // Added entities start with primary 16 and secondary 0, so a primaryMask that includes
            // bit 16 matches any of them until primary changes.
            items[count] = new Entity(type, x, y, 16, 0, level, extra);
            count++;
            return true;
        }
    }

    public final synchronized int countMatching(int type, int x, int primaryMask, int secondary, int flag) {
        int matches = 0;
        for (int i = 0; i < items.length && items[i] != null; i++) {
            // Each criterion passes when its argument is 0. Example: countMatching(0, 5, 0, 0, 0)
            // counts the entities whose x is 5, whatever their type, primary, secondary or flags.
            if ((type == 0 || type == items[i].getType()) && (x == 0 || x == items[i].getX()) && (primaryMask == 0
                || (primaryMask & items[i].getPrimary()) > 0) && (secondary == 0 || secondary == items[i].getSecondary())
                && (flag == 0 || items[i].hasFlag(flag))) {
                    matches++;
            }
        }
        return matches;
    }

    public final synchronized int count(int type, int x, int primaryMask, int secondary) {
        return countMatching(type, x, primaryMask, secondary, 0);
    }

     public final synchronized Entity findFirst(int x, int primaryMask, int secondary) {
        Entity found = null;
        // Scans the static window firstIndex..lastIndex; matchAt skips unfilled slots.
        for (int index = firstIndex; index <= lastIndex && (found = matchAt(index, 0, x, primaryMask, secondary, 0)) == null; index++);
        return found;
    }

    public final synchronized Entity findLast(int x, int primaryMask, int secondary) {
        Entity found = null;
        // Walks down from lastIndex, so it returns the highest-index match inside the window.
        for (int index = lastIndex; index >= firstIndex && (found = matchAt(index, 0, x, primaryMask, secondary, 0)) == null; index--);
        return found;
    }

    public final synchronized Entity get(int index) {
        // Returns null both for indices outside 0 to 23 and for slots not yet filled.
        if (index >= 0 && index <= items.length - 1) {
            return items[index];
        } else {
            return null;
        }
    }

    public final synchronized Entity find(int type, int x, int primaryMask, int secondary, int flag, int state) {
        // Like countMatching, the scan stops at the first empty slot.
        for (int i = 0; i < items.length && items[i] != null; i++) {
            // Because 0 is the wildcard, a search cannot target state 0 or type 0 specifically.
            if ((type == 0 || type == items[i].getType()) && (x == 0 || x == items[i].getX()) && (primaryMask == 0
                || (primaryMask & items[i].getPrimary()) > 0) && (secondary == 0 || secondary == items[i]
                .getSecondary()) && (flag == 0 || items[i].hasFlag(flag)) && (state == 0 || state == items[i].getState())) {
                    return items[i];
            }
        }
        return null;
    }

    public final synchronized Entity findByFlags(int primaryMask, int secondary, int flag, int state) {
        for (int i = 0; i < items.length && items[i] != null; i++) {
            // Same as find, but type and x are not tested.
            if ((primaryMask == 0 || (primaryMask & items[i].getPrimary()) > 0) && (secondary == 0 || secondary == items[i]
                     .getSecondary()) && (flag == 0 || items[i].hasFlag(flag)) && (state == 0 || state == items[i].getState())) {
                    return items[i];
            }
        }
        return null;
    }

    public final synchronized Entity matchAt(int index, int type, int x, int primaryMask, int secondary, int flag) {
        // The null test comes first so the getters are never called on an empty slot; index itself
        // is not range-checked, so a value outside 0 to 23 throws.
        if (items[index] != null && (type == 0 || type == items[index].getType()) && (x == 0 || x == items[index].getX()) && (primaryMask == 0
                || (primaryMask & items[index].getPrimary()) > 0) && (secondary == 0 || secondary == items[index].getSecondary())
            && (flag == 0 || items[index].hasFlag(flag))) {
                return items[index];
        } else {
            return null;
        }
    }

    public static synchronized int levelValue(int level) {
        // Levels 1 to 4 give 40, 60, 80 and 100, level 6 gives 200, and every other level,
        // including 5, gives 0.
        int value = 0;
        if (level == 1) {
            value = 40;
        } else if (level == 2) {
            value = 60;
        } else if (level == 3) {
            value = 80;
        } else if (level == 4) {
            value = 100;
        } else if (level == 6) {
            value = 200;
        }
        return value;
    }

    public static synchronized int levelScore(int level) {
        int score = 0;
        // Levels 1 to 5 score ten per level (level 3 gives 30); 6 gives 70, 7 gives 90, 8 and
        // above give 120, and 0 or less gives 0.
        if (level >= 1 && level <= 5) {
            score = level * 10;
        } else if (level == 6) {
            score = 70;
        } else if (level == 7) {
            score = 90;
        } else if (level >= 8) {
            score = 120;
        }
        return score;
    }
}
