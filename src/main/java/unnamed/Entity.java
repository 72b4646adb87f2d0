/*
 * A game object whose five byte fields (type, x, y, level, extra) and eight short fields (primary,
 * secondary, state, flags and four stats) are addressed through the static index constants. The
 * fields can be read through named getters, by index within either array, or through one flat
 * index that runs across shorts then bytes. Every access is synchronized on the instance. All
 * stored values are narrowed by casts, so out-of-range inputs wrap.
 */
package unnamed;

public final class Entity {
    public static int TYPE_INDEX = 0;
    public static int X_INDEX = 1;
    public static int Y_INDEX = 2;
    public static int LEVEL_INDEX = 3;
    public static int EXTRA_INDEX = 4;
    public static int PRIMARY_INDEX = 0;
    public static int SECONDARY_INDEX = 1;
    public static int STATE_INDEX = 2;
    public static int FLAGS_INDEX = 3;
    public static int STAT_A_INDEX = 4;
    public static int STAT_B_INDEX = 5;
    public static int STAT_C_INDEX = 6;
    public static int STAT_D_INDEX = 7;
    public static int FLAG_BIT1 = 1;
    public static int FLAG_BIT2 = 2;
    public static int FLAG_BIT4 = 4;
    public static int FLAG_BIT8 = 8;
    public static int FLAG_BIT16 = 16;
    public byte[] bytes = new byte[5];
    public short[] shorts = new short[8];

    /**
     * Arguments are narrowed on store: x = 200 is kept as (byte) 200 = -56, and getX() returns
     * -56.
     */
    public Entity(int type, int x, int y, int primary, int secondary, int level, int extra) {
        bytes[TYPE_INDEX] = (byte) type;
        bytes[X_INDEX] = (byte) x;
        bytes[Y_INDEX] = (byte) y;
        bytes[LEVEL_INDEX] = (byte) level;
        bytes[EXTRA_INDEX] = (byte) extra;
        shorts[PRIMARY_INDEX] = (short) primary;
        shorts[SECONDARY_INDEX] = (short) secondary;
        shorts[STATE_INDEX] = 0;
        shorts[STAT_A_INDEX] = 0;
        shorts[STAT_B_INDEX] = 0;
        shorts[STAT_C_INDEX] = 0;
        shorts[STAT_D_INDEX] = 0;
        shorts[FLAGS_INDEX] = 0;
    }

    public Entity() {
        // One loop over the eight shorts also clears the five bytes; the index guard stops it at
        // bytes.length.
        for (int index = 0; index < shorts.length; index++) {
            shorts[index] = 0;
            if (index < bytes.length) {
                bytes[index] = 0;
            }
        }
    }

    /**
     * No bounds check: an index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public final synchronized int getShort(int index) {
        return shorts[index];
    }

    public final synchronized void setShort(int index, int value) {
        shorts[index] = (short) value;
    }

    public final synchronized int shortCount() {
        return shorts.length;
    }

    // indices past the shorts address the bytes
    public final synchronized int getValue(int index) {
        // Flat range is 0 to 12. For example, index 9 gives bytes[9 - 8] = bytes[1], the x
        // coordinate.
        if (index < shorts.length) {
            return shorts[index];
        } else {
            return bytes[index - shorts.length];
        }
    }

    public final synchronized void setValue(int index, int value) {
        if (index < shorts.length) {
            shorts[index] = (short) value;
        } else {
            bytes[index - shorts.length] = (byte) value;
        }
    }

    public final synchronized int valueCount() {
        return shorts.length + bytes.length;
    }

    public final synchronized int getType() {
        // Bytes are sign-extended when read, so a type stored as 130 comes back as -126.
        return bytes[TYPE_INDEX];
    }

    public final synchronized int getX() {
        return bytes[X_INDEX];
    }

    public final synchronized int getY() {
        return bytes[Y_INDEX];
    }

    public final synchronized int getPrimary() {
        return shorts[PRIMARY_INDEX];
    }

    public final synchronized int getSecondary() {
        return shorts[SECONDARY_INDEX];
    }

    public final synchronized int getLevel() {
        return bytes[LEVEL_INDEX];
    }

    public final synchronized int getState() {
        return shorts[STATE_INDEX];
    }

    public final synchronized int getStatA() {
        return shorts[STAT_A_INDEX];
    }

    public final synchronized int getStatB() {
        return shorts[STAT_B_INDEX];
    }

    public final synchronized int getStatC() {
        return shorts[STAT_C_INDEX];
    }

    public final synchronized int getStatD() {
        return shorts[STAT_D_INDEX];
    }

    public final synchronized boolean hasFlag(int flag) {
        // With a multi-bit mask, the result is true if any one of its bits is set; for example,
        // hasFlag(FLAG_BIT1 | FLAG_BIT4) is true when only bit 4 is on.
        if ((shorts[FLAGS_INDEX] & flag) > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public final synchronized void setSecondary(int value) {
        shorts[SECONDARY_INDEX] = (short) value;
    }

    public final synchronized void setPrimaryAndSecondary(int primary, int secondary) {
        shorts[PRIMARY_INDEX] = (short) primary;
        shorts[SECONDARY_INDEX] = (short) secondary;
    }

    public final synchronized void setState(int state) {
        shorts[STATE_INDEX] = (short) state;
    }

    public final synchronized void pushStats(int statA, int statB) {
        // Each old value is copied out before it is overwritten. Example: with A = 3 and B = 4,
        // pushStats(7, 8) leaves A = 7, B = 8, C = 3, D = 4.
        shorts[STAT_C_INDEX] = shorts[STAT_A_INDEX];
        shorts[STAT_A_INDEX] = (short) statA;
        shorts[STAT_D_INDEX] = shorts[STAT_B_INDEX];
        shorts[STAT_B_INDEX] = (short) statB;
    }

    /**
     * Overwrites C and D directly and leaves A and B untouched, unlike pushStats.
     */
    public final synchronized void setStats(int statC, int statD) {
        shorts[STAT_C_INDEX] = (short) statC;
        shorts[STAT_D_INDEX] = (short) statD;
    }

    public final synchronized void setFlag(int flag, boolean on) {
        if (on) {
            // The compound assignment narrows back to short implicitly; for example, flags 2 with
            // setFlag(8, true) becomes 10, and setFlag(2, false) then gives 8.
            shorts[FLAGS_INDEX] |= flag;
        } else {
            shorts[FLAGS_INDEX] &= ~flag;
        }
    }
}
