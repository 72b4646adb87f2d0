/*
 * Holds three banks of 26 ints each. In every bank, columns 0 to 4 are counters keyed by
 * single-bit codes, column 5 packs a 10-bit mask with higher flag bits, column 6 is a bonus and
 * column 7 a run counter. Columns 9 to 16 hold one value per slot and columns 17 to 24 one flag
 * word per slot, with slot numbers wrapping modulo 8. getAt and setAt also reach the whole table
 * through a flat index that interleaves the banks.
 */
package unnamed;

public final class StatTable {
    public int[][] table;

    public StatTable() {
        table = new int[3][26];
    }

    public static int slotCount() {
        return 8;
    }

    public static int totalSlots() {
        return 78;
    }

    public final synchronized int getAt(int index) {
        // Example: index 10 gives bank 10 % 3 = 1 and column 10 / 3 = 3; the 78 indices from
        // totalSlots cover 3 × 26 entries.
        return table[index % 3][index / 3];
    }

    public final synchronized void setAt(int index, int value) {
        table[index % 3][index / 3] = value;
    }

    public final synchronized void reset(int bank) {
        // Only the given bank is zeroed, but counter 524288 (column 4) is set to 1000 in all three
        // banks.
        for (int col = 0; col < 26; col++) {
            table[bank][col] = 0;
        }
        setCounter(0, 524288, 1000);
        setCounter(1, 524288, 1000);
        setCounter(2, 524288, 1000);
    }

    public final synchronized void clearSlot(int slot) {
        for (int bank = 0; bank <= 2; bank++) {
            // Clears the slot's value and flag word in every bank.
            table[bank][valueColumn(slot)] = 0;
            table[bank][flagColumn(slot)] = 0;
        }
    }

    public final synchronized int getCounter(int bank, int counter) {
        // Codes 32768, 131072, 65536, 262144 and 524288 map to columns 0 to 4 in that order; any
        // other code reads 0, and addCounter and setCounter ignore it.
        int value = 0;
        if (counter == 32768) {
            value = table[bank][0];
        } else if (counter == 131072) {
            value = table[bank][1];
        } else if (counter == 65536) {
            value = table[bank][2];
        } else if (counter == 262144) {
            value = table[bank][3];
        } else if (counter == 524288) {
            value = table[bank][4];
        }
        return value;
    }

    public final synchronized void addCounter(int bank, int counter, int amount) {
        if (counter == 32768) {
            table[bank][0] += amount;
        } else if (counter == 131072) {
            table[bank][1] += amount;
        } else if (counter == 65536) {
            table[bank][2] += amount;
        } else if (counter == 262144) {
            table[bank][3] += amount;
        } else if (counter == 524288) {
            table[bank][4] += amount;
        }
    }

    public final synchronized void setCounter(int bank, int counter, int value) {
        if (counter == 32768) {
            table[bank][0] = value;
        } else if (counter == 131072) {
            table[bank][1] = value;
        } else if (counter == 65536) {
            table[bank][2] = value;
        } else if (counter == 262144) {
            table[bank][3] = value;
        } else if (counter == 524288) {
            table[bank][4] = value;
        }
    }

    public final synchronized boolean hasFlag(int bank, int slot, int flag) {
        boolean result = false;
        if ((table[bank][flagColumn(slot)] & flag) > 0) {
            result = true;
        }
        return result;
    }

    public final synchronized void setFlag(int bank, int slot, int flag, boolean on) {
        if (on) {
            // Example: setting 131072 on slot 2 while slot 1 lacks it sets column 7 to 1; then
            // setting it on slot 3 raises column 7 to 2.
            table[bank][flagColumn(slot)] |= flag;
            // column 7 counts consecutive slots carrying flag 131072
            if (flag == 131072 && hasFlag(bank, slot - 1, 131072)) {
                table[bank][7]++;
                return;
            }
            if (flag == 131072 && !hasFlag(bank, slot - 1, 131072)) {
                table[bank][7] = 0;
                table[bank][7]++;
            }
        } else {
            table[bank][flagColumn(slot)] &= ~flag;
        }
    }

    public final synchronized void replaceFlag(int bank, int oldFlag, int newFlag) {
        // Passes column numbers 17-24 as slots; flagColumn maps them back through slot % 8, so
        // the loop covers slots 1-7 and then 0.
        for (int slot = 17; slot < 25; slot++) {
            // When newFlag is 131072, the setFlag call below also updates the run counter in
            // column 7.
            if (hasFlag(bank, slot, oldFlag)) {
                setFlag(bank, slot, oldFlag, false);
                setFlag(bank, slot, newFlag, true);
            }
        }
    }

    private static int flagColumn(int slot) {
        int index = 0;
        // Example: slot 10 maps to 17 + 10 % 8 = 19, the same column as slot 2. A negative slot
        // maps to column 0.
        if (slot >= 8) {
            index = 17 + slot % 8;
        } else if (slot >= 0) {
            index = 17 + slot;
        }
        return index;
    }

    public final synchronized int getValue(int bank, int slot) {
        return table[bank][valueColumn(slot)];
    }

    public final synchronized void setValue(int bank, int slot, int value) {
        table[bank][valueColumn(slot)] = value;
    }

    public final synchronized void setSum(int bank, int slot, int amount) {
        // Builds on the previous slot's value: if slot 2 holds 50, setSum(bank, 3, 7) stores 57 in
        // slot 3.
        table[bank][valueColumn(slot)] = table[bank][valueColumn(slot - 1)] + amount;
    }

    public final synchronized void setDiff(int bank, int slot, int amount) {
        table[bank][valueColumn(slot)] = table[bank][valueColumn(slot - 1)] - amount;
    }

    public final synchronized void subtract(int bank, int slot, int amount) {
        table[bank][valueColumn(slot)] -= amount;
    }

    public final synchronized int getBonus(int bank) {
        return table[bank][6];
    }

    public final synchronized void setBonus(int bank, int value) {
        table[bank][6] = value;
    }

    public final synchronized int getMask(int bank) {
        // Only the low ten bits form the mask; bits from 1024 upward are flags handled by
        // setColumn and hasBits.
        return table[bank][5] & 1023;
    }

    public final synchronized void setMask(int bank, int mask) {
        // Keeps the flag bits and replaces the low ten with mask. A mask above 1023 also turns on
        // flag bits, because it is not trimmed before the OR. Bits 4194304 and 16777216 are then
        // set.
        table[bank][5] = table[bank][5] & -1024 | mask;
        setColumn(bank, 4194304, true);
        setColumn(bank, 16777216, true);
    }

    public final synchronized void setColumn(int bank, int bits, boolean on) {
        if (on) {
            table[bank][5] = table[bank][5] | bits;
        } else {
            table[bank][5] = table[bank][5] & ~bits;
        }
        // Setting 16384 also sets 2097152 and 16777216; clearing it does not clear them.
        if (on && bits == 16384) {
            setColumn(bank, 2097152, true);
            setColumn(bank, 16777216, true);
        }
    }

    public final synchronized boolean hasBits(int bank, int bits) {
        boolean result = true;
        // The result is true when any of the given bits is set, not only when all are set.
        if ((table[bank][5] & bits) == 0) {
            result = false;
        }
        return result;
    }

    public final synchronized void clearMask(int bank) {
        // Clears every flag bit above the low ten and keeps the mask.
        table[bank][5] = table[bank][5] & 1023;
    }

    private static int valueColumn(int slot) {
        int index = 0;
        // Example: slot 9 maps to 9 + 9 % 8 = 10, the same column as slot 1. A negative slot maps
        // to column 0.
        if (slot >= 8) {
            index = 9 + slot % 8;
        } else if (slot >= 0) {
            index = 9 + slot;
        }
        return index;
    }
}
