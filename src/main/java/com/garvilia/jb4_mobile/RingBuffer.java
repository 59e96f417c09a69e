/*
 * Fixed-size circular queue of shorts. writeIndex advances as values are stored and readIndex as
 * they are taken, both wrapping to 0 at capacity, and equal indices mean empty. Writes keep one
 * slot free, so at most capacity - 1 values are held and the excess of an oversized write is
 * dropped; reads are cut to what is available.
 */
package com.garvilia.jb4_mobile;

public class RingBuffer {

    private int
            capacity,
            readIndex,
            writeIndex;

    public short[] buffer = null;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        this.readIndex = 0;
        this.writeIndex = 0;

        buffer = new short[capacity];
    }

    /**
     * Counts unread values across the wrap: with capacity 8, readIndex 6 and writeIndex 2, it
     * returns 8 - 6 + 2 = 4.
     */
    public int available() {
        if (this.readIndex <= this.writeIndex) {
            return this.writeIndex - this.readIndex;
        } else {
            return this.capacity - this.readIndex + this.writeIndex;
        }
    }

    public short read() {
        short value = buffer[this.readIndex];

        this.readIndex++;

        if (this.readIndex >= this.capacity) {
            this.readIndex = 0;
        }

        return value;
    }

    /**
     * Returns how many values were actually copied, the smaller of count and available(); sh must
     * hold at least that many.
     */
    public int drainTo(short[] sh, int count) {
        int sz = Math.min(count, available());
        readInto(sh, sz);
        return sz;
    }

    public void readInto(short[] buffer, int length) {
        int x;

        if (this.readIndex <= this.writeIndex) {
            x = this.writeIndex - this.readIndex;
        } else {
            x = this.capacity - this.readIndex + this.writeIndex;
        }

        if (x < length) {
            length = x;
        }

        for (int i = 0; i < length; i++) {
            buffer[i] = this.buffer[this.readIndex];

            this.readIndex++;

            if (this.readIndex >= this.capacity) {
                this.readIndex = 0;
            }
        }
    }

    public void writeBytes(byte[] bytes, int length) {
        // One slot stays free, so a full buffer is not taken for an empty one.
        int space = this.capacity - available() - 1;

        if (space < length) {
            length = space;
        }

        for (int i = 0; i < length; i++) {
            // Each byte is widened to a short with its sign, so 0xFF is stored as -1.
            this.buffer[this.writeIndex] = bytes[i];

            this.writeIndex++;

            if (this.writeIndex >= this.capacity) {
                this.writeIndex = 0;
            }

        }
    }

    public void clear() {
        for (int i = 0; i < this.capacity; i++) {
            this.buffer[i] = 0;
        }
        this.readIndex = 0;
        this.writeIndex = 0;
    }
}
