package app.vault;


/**
 * ResumeInfo whose role depends on {@link #kind}: 0 carries a byte array and a long, 1 is a bit set
 * stored in 64-bit words chained through {@link #nestedState}.
 */
public final class JobState {
    public final int kind;
    public long data;
    public Object nestedState;

    public JobState(byte[] bytes, long value) {
        kind = 0;
        this.nestedState = bytes;
        this.data = value;
    }

    public JobState() {
        kind = 1;
        this.data = 0L;
    }

    /**
     * Clears the entry at index {@code i} in this set. No-op if {@code i} is already clear.
     */
    public void clearBit(int i) {
        // Beyond the chain there is nothing to clear, so no tail word is created.
        if (i >= 64) {
            JobState next = (JobState) nestedState;
            if (next != null) {
                next.clearBit(i - 64);
            }
            return;
        }
        data &= ~(1L << i);
    }

    /**
     * Returns the number of set bits below index {@code i}.
     **/
    public int countBitsBelow(int i) {
        JobState next = (JobState) nestedState;
        if (next == null) {
            // Past the end of the last word every bit counts, e.g. data 0b1011 and i 70 give 3.
            if (i >= 64) {
                return Long.bitCount(data);
            } else {
                // e.g. data 0b1011 and i 2: mask 0b11 keeps bits 0 and 1, giving 2.
                var mask = (1L << i) - 1;
                var bitsBelow = data & mask;
                return Long.bitCount(bitsBelow);
            }
        }

        if (i < 64) {
            var mask = (1L << i) - 1;
            var bitsBelow = data & mask;
            return Long.bitCount(bitsBelow);
        } else {
            int bitsBelow = next.countBitsBelow(i - 64);
            return Long.bitCount(data) + bitsBelow;
        }
    }

    public void ensureTail() {
        if (nestedState == null) nestedState = new JobState();
    }


    public boolean getBit(int i) {
        // Reading past the chain appends empty tail words as a side effect.
        if (i >= 64) {
            ensureTail();
            return ((JobState) nestedState).getBit(i - 64);
        } else {
            return (data & (1L << i)) != 0;
        }
    }

    /**
     * Shifts all the bits at or above index {@code i} up by one.
     * Sets the newly created bit at index {@code i} to {@code value}.
     */
    public void insertBit(int i, boolean value) {
        if (i >= 64) {
            ensureTail();

            ((JobState) nestedState).insertBit(i - 64, value);
            return;
        }

        // The top bit is saved before the shift drops it, then carried into index 0 of the next
        // word.
        var carry = (data & 0x8000_0000_0000_0000L) != 0L;

        // e.g. data 0b101, i 1, value true: the low part 0b1 stays, 0b100 shifts to 0b1000, then
        // bit 1 is set, giving 0b1011.
        var maskBelow = (1L << i) - 1;
        var result = (data & maskBelow);
        result |= (data & ~maskBelow) << 1;
        data = result;

        if (value) {
            setBit(i);
        } else {
            clearBit(i);
        }

        // A tail's bits must shift too, so the carry is inserted even when it is false.
        if (carry || nestedState != null) {
            ensureTail();

            ((JobState) nestedState).insertBit(0, carry);
        }
    }

    public boolean removeBit(int i) {
        if (i >= 64) {
            // Removing past the chain appends empty tail words first.
            ensureTail();

            return ((JobState) nestedState).removeBit(i - 64);
        } else {
            var mask = (1L << i);
            var result = (data & mask) != 0;
            data = (data & ~mask);

            {
                var maskBelow = mask - 1;
                var leftover = (data & maskBelow);
                // Bit i was cleared first, so the rotation acts as an unsigned shift and bit 63
                // ends up clear, ready for the borrow from the next word.
                leftover |= Long.rotateRight((data & ~maskBelow), 1);
                data = leftover;
            }

            JobState next = (JobState) nestedState;
            if (next != null) {
                // Move the lowest bit of the next word into the top bit of this one.
                if (next.getBit(0)) {
                    setBit(63);
                }

                next.removeBit(0);
            }

            return result;
        }
    }

    /**
     * Clears all bits.
     */
    public void clearAll() {
        data = 0L;
        JobState next = (JobState) nestedState;
        if (next != null) {
            next.clearAll();
        }
    }

    /**
     * Sets the bit at index {@code i}.
     */
    public void setBit(int i) {
        if (i >= 64) {
            ensureTail();
            ((JobState) nestedState).setBit(i - 64);
        } else {
            data |= (1L << i);
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:

                // Higher words print first, joined by "xx", each without leading zeros.
                return nestedState == null ? Long.toBinaryString(this.data) :
                    nestedState.toString() + "xx" + Long.toBinaryString(this.data);
            default:

                return super.toString();
        }
    }
}
