/*
 * Holds game state in several fixed arrays. Ten ints serve as plain values, as bit sets addressed
 * by index / 100 and index % 100, and, in slots 6 to 9, as counters clamped to ±1000. A 90-char
 * screen is laid out as 3 blocks of 5 lines of 6 chars each. Four 15-entry arrays (levels, timers,
 * counts, flags) are laid out as 3 groups of 5 slots. Each group also has a current slot in
 * columnOffsets, which every *Row method except getTimerRow and getCountRow uses instead of an
 * explicit slot. Stage codes are multiples of 100 from 0 to 500; stage / 100 selects the value
 * they set.
 */
package unnamed;

public final class GameState {
    private int[] values = new int[10];
    /**
     * The current slot of each of the three groups; resetTimers sets all three back to 0.
     */
    private byte[] columnOffsets = new byte[3];
    /**
     * readLine and readRow return this same array, so the next read overwrites what an earlier
     * caller still holds.
     */
    private char[] buffer = new char[6];
    public char[] screen = new char[90];
    private byte[] levels = new byte[15];
    private int[] timers = new int[15];
    private char[] counts = new char[15];
    private byte[] flags = new byte[15];

    public final synchronized void initDefaults() {
        // Gives the same result as calling setupStage for all six stage codes: 0, 100, 200, 300,
        // 400 and 500.
        setValueAt(0, 0);
        setValueAt(1, 0);
        setValueAt(2, 2);
        setValueAt(3, 0);
        setValueAt(4, 31);
        setValueAt(5, 4);
        setValueAt(6, -120);
        setValueAt(7, 555);
        setValueAt(8, 5);
        setValueAt(9, 14);
    }

    public final synchronized void setupStage(int stage) {
        int value;
        if (stage == 0) {
            value = 0;
        } else if (stage == 100) {
            value = 0;
        } else if (stage == 200) {
            value = 2;
            setValueAt(6, -120);
            setValueAt(7, 555);
        } else if (stage == 300) {
            value = 0;
        } else if (stage == 400) {
            value = 31;
            setValueAt(8, 5);
            setValueAt(9, 14);
        } else {
            // Codes other than the six multiples of 100 (for example 150) change nothing.
            if (stage != 500) {
                return;
            }
            value = 4;
        }
        // Example: stage 400 stores 31 in values[4] after resetting values[8] and values[9] to 5
        // and 14.
        setValueAt(stage / 100, value);
    }

    public final synchronized int getValueAt(int index) {
        return values[index];
    }

    public final synchronized void setValueAt(int index, int value) {
        values[index] = value;
    }

    public final synchronized int length() {
        return values.length;
    }

    /**
     * The counts 4, 4, 5, 2, 5 and 3 match the gaps between the offsets from offsetFor, so the six
     * stages cover consecutive ranges 0–3, 4–7, 8–12, 13–14, 15–19 and 20–22.
     */
    public static synchronized int rowCountFor(int stage) {
        int count = 0;
        if (stage == 0) {
            count = 4;
        } else if (stage == 100) {
            count = 4;
        } else if (stage == 200) {
            count = 5;
        } else if (stage == 300) {
            count = 2;
        } else if (stage == 400) {
            count = 5;
        } else if (stage == 500) {
            count = 3;
        }
        return count;
    }

    public static synchronized int offsetFor(int stage) {
        int offset = 0;
        if (stage == 0) {
            offset = 0;
        } else if (stage == 100) {
            offset = 4;
        } else if (stage == 200) {
            offset = 8;
        } else if (stage == 300) {
            offset = 13;
        } else if (stage == 400) {
            offset = 15;
        } else if (stage == 500) {
            offset = 20;
        }
        return offset;
    }

    // index encodes word (index / 100) and bit (index % 100)
    private synchronized void setBit(int index, boolean on) {
        // Example: index 203 gives word 2 and mask 1 << 3 = 8. Bit numbers 0 to 31 are the
        // meaningful range for an int.
        int word = index / 100;
        int mask = 1 << index % 100;
        if (on) {
            values[word] = values[word] | mask;
        } else {
            values[word] = values[word] & ~mask;
        }
    }

    public final synchronized boolean isBitSet(int index) {
        int word = index / 100;
        // The test is != 0 rather than > 0, so bit 31, which makes the int negative, still reads
        // as set.
        if (((1 << index % 100) & values[word]) != 0) {
            return true;
        }
        return false;
    }

    public final synchronized int getCounter(int code) {
        int slot;
        // Only codes 200, 201, 400 and 401 have slots (values 6 to 9); any other code returns 2000
        // itself.
        if ((slot = indexFor(code)) != 2000) {
            return values[slot];
        }
        return slot;
    }

    private synchronized void setCounter(int code, int value) {
        int slot;
        if ((slot = indexFor(code)) != 2000) {
            values[slot] = value;
        }
    }

    public final synchronized int increment(int code) {
        int next;
        // For a code without a slot, getCounter gives 2000, so next is clamped to 1000, nothing is
        // stored, and 1000 is returned.
        if ((next = getCounter(code) + 1) > 1000) {
            next = 1000;
        }
        setCounter(code, next);
        return next;
    }

    public final synchronized int decrement(int code) {
        int next;
        // For a code without a slot, next is 1999; it is not clamped, nothing is stored, and 1999
        // is returned.
        if ((next = getCounter(code) - 1) < -1000) {
            next = -1000;
        }
        setCounter(code, next);
        return next;
    }

    public final synchronized void toggle(int index) {
        setBit(index, !isBitSet(index));
    }

    // 2000 marks a code without a counter slot
    private static int indexFor(int code) {
        int slot = 2000;
        if (code == 200) {
            slot = 6;
        } else if (code == 201) {
            slot = 7;
        } else if (code == 400) {
            slot = 8;
        } else if (code == 401) {
            slot = 9;
        }
        return slot;
    }

    public final void copyScreen(char[] source) {
        // The source must hold at least 90 chars, and extra chars are ignored; a shorter source
        // fills the whole screen with '-'.
        if (source.length >= screen.length) {
            for (int i = 0; i < screen.length; i++) {
                screen[i] = source[i];
            }
        } else {
            for (int i = 0; i < screen.length; i++) {
                screen[i] = '-';
            }
        }
    }

    public final char[] readLine(int block, int line) {
        for (int index = 0; index < buffer.length; index++) {
            buffer[index] = screen[index + cellIndex(block, line)];
        }
        return buffer;
    }

    public final char charAt(int i) {
        // The first char of line i, counting the 5 lines of each block in turn.
        int block = i / lineCount();
        int line = i - block * lineCount();
        return screen[cellIndex(block, line)];
    }

    public final void writeLine(int block, int line, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            // Writes chars.length chars with no limit at 6, so a longer array runs into the
            // following line.
            screen[index + cellIndex(block, line)] = chars[index];
        }
    }

    public final char[] readRow(int row) {
        for (int index = 0; index < buffer.length; index++) {
            // The row's current offset from columnOffsets is used as the line within that block.
            buffer[index] = screen[index + cellIndex(row, columnOffsets[row])];
        }
        return buffer;
    }

    public final char[] writeRow(int row, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            screen[index + cellIndex(row, columnOffsets[row])] = chars[index];
        }
        return buffer;
    }

    public static int rowWidth() {
        return 6;
    }

    public final void readInto(int block, int line, char[] target) {
        for (int index = 0; index < target.length; index++) {
            target[index] = screen[index + cellIndex(block, line)];
        }
    }

    private static int cellIndex(int block, int line) {
        // Each line is 6 chars wide and each block is 5 lines, or 30 chars.
        return 6 * line + 30 * block;
    }

    public final void initRows() {
        // After this, every slot in group g holds the value g.
        for (int i = 0; i < 5; i++) {
            setByte(0, i, 0);
            setByte(1, i, 1);
            setByte(2, i, 2);
        }
    }

    public final int getByte(int group, int slot) {
        // Entry = group * 5 + slot, for groups 0 to 2 and slots 0 to 4. A slot above 4 lands in
        // the next group.
        return levels[slot + 5 * group];
    }

    public final void setByte(int group, int slot, int value) {
        levels[slot + 5 * group] = (byte) value;
    }

    public final int getByteRow(int group) {
        return levels[columnOffsets[group] + 5 * group];
    }

    public final void setByteRow(int group, int value) {
        levels[columnOffsets[group] + 5 * group] = (byte) value;
    }

    public static int columnCount() {
        return 4;
    }

    public final void resetTimers() {
        for (int i = 0; i < timers.length; i++) {
            // After this, every timer holds 1000, and every group's current slot is 0 again.
            timers[i] = 1000;
        }
        columnOffsets[0] = 0;
        columnOffsets[1] = 0;
        columnOffsets[2] = 0;
    }

    public final int getTimer(int group, int slot) {
        return timers[slot + 5 * group];
    }

    public final int getTimerRow(int index) {
        // Takes a flat index from 0 to 14, not a group like setTimerRow, so the two do not address
        // the same entry for the same argument.
        return timers[index];
    }

    public final void setTimer(int group, int slot, int value) {
        timers[slot + 5 * group] = value;
    }

    public final void setTimerRow(int group, int value) {
        timers[columnOffsets[group] + 5 * group] = value;
    }

    public final int getTimerCol(int group) {
        return timers[columnOffsets[group] + 5 * group];
    }

    public final void clearCounts() {
        for (int i = 0; i < counts.length; i++) {
            counts[i] = '\0';
        }
    }

    public final int getCount(int group, int slot) {
        return counts[slot + 5 * group];
    }

    public final int getCountRow(int index) {
        return counts[index];
    }

    public final void setCount(int group, int slot, int value) {
        counts[slot + 5 * group] = (char) value;
    }

    public final void bumpCounts() {
        // Raises the count at each group's current slot by one. Counts are chars, so 65535 wraps
        // to 0.
        counts[columnOffsets[0] + 0]++;
        counts[columnOffsets[1] + 5]++;
        counts[columnOffsets[2] + 10]++;
    }

    public final void initFlags() {
        // Group 0 gets flag 0, group 1 gets 2, and group 2 gets 3 in all five slots.
        for (int i = 0; i < 5; i++) {
            setFlag(0, i, 0);
            setFlag(1, i, 2);
            setFlag(2, i, 3);
        }
    }

    public final int getFlag(int group, int slot) {
        return flags[slot + 5 * group];
    }

    public final void setFlag(int group, int slot, int value) {
        flags[slot + 5 * group] = (byte) value;
    }

    public final int getFlagRow(int group) {
        return flags[columnOffsets[group] + 5 * group];
    }

    public final void setFlagRow(int group, int value) {
        flags[columnOffsets[group] + 5 * group] = (byte) value;
    }

    public static int flagCount() {
        return 4;
    }

    public final int getRowOffset(int row) {
        return columnOffsets[row];
    }

    public final void setRowOffset(int row, int offset) {
        // Offsets of 0 to 4 stay inside the group. An offset of 5 in group 0 already addresses
        // group 1, slot 0, in the 15-entry arrays.
        columnOffsets[row] = (byte) offset;
    }

    public static int lineCount() {
        return 5;
    }
}
