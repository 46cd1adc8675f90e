/*
 * Copies bytes between one target ByteBuffer and a slice of a buffer array: transferTo gathers
 * from the slice into the target, and fillFrom spreads one source buffer across the slice. The
 * constructor records every position and limit first. Callers can then measure movement with
 * getTargetProgress and getBufferProgress and roll back with resetPositions and resetLimits.
 * transferTo leaves the slice buffers' limits narrowed, and only resetLimits restores them.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class ByteBufferChain {
    ByteBuffer target;

    ByteBuffer[] buffers;

    private int startIndex;

    private int count;

    private int savedPosition;

    private int savedLimit;

    private int[] savedBufferPositions;

    private int[] savedBufferLimits;

    private int totalRemaining = 0;

    /**
     * True for the array-first constructor, where the slice is only read and the target must be
     * writable; false when the slice is written, so each slice buffer must be writable.
     */
    private boolean readOnly;

    ByteBufferChain(ByteBuffer[] buffers, int startIndex, int count,
            ByteBuffer target) {
        this.readOnly = true;
        initialize(target, buffers, startIndex, count);
    }

    ByteBufferChain(ByteBuffer target, ByteBuffer[] buffers, int startIndex,
            int count) {
        this.readOnly = false;
        initialize(target, buffers, startIndex, count);
    }

    private void initialize(ByteBuffer target, ByteBuffer[] buffers,
            int startIndex, int count) {
        if (target == null || buffers == null)
            throw new IllegalArgumentException(messages[0]);
        // Written as startIndex > length - count so startIndex + count cannot overflow; e.g.
        // length 4, start 3, count 2 fails because 3 > 2.
        if (startIndex < 0 || count < 0 || startIndex > buffers.length - count)
            throw new IndexOutOfBoundsException();
        if (this.readOnly && target.isReadOnly())
            throw new ReadOnlyBufferException();
        this.savedPosition = target.position();
        this.savedLimit = target.limit();
        // Sized to the whole array so index i matches buffers[i]; entries outside the slice stay
        // zero and are not read.
        this.savedBufferPositions = new int[buffers.length];
        this.savedBufferLimits = new int[buffers.length];
        for (int i = startIndex; i < startIndex + count; i++) {
            if (buffers[i] == null)
                throw new IllegalArgumentException(messages[2] + i + messages[1]);
            if (!this.readOnly && buffers[i].isReadOnly())
                throw new ReadOnlyBufferException();
            // Total room or data in the slice at construction; later copies do not update it.
            this.totalRemaining += buffers[i].remaining();
            this.savedBufferPositions[i] = buffers[i].position();
            this.savedBufferLimits[i] = buffers[i].limit();
        }
        this.target = target;
        this.buffers = buffers;
        this.startIndex = startIndex;
        this.count = count;
    }

    /**
     * Moves up to amount bytes from the slice, in order, into the target. Each buffer's limit is
     * cut to position plus its share, so put copies just that share. For example, amount 10 over
     * buffers holding 4 and 8 copies 4, then 6, which leaves the second buffer's limit 2 bytes
     * short until resetLimits.
     */
    void transferTo(int amount) {
        for (int i = this.startIndex; i < this.startIndex + this.count
                && amount > 0; i++) {
            int bytesToPut = Math.min(this.buffers[i].remaining(), amount);
            this.buffers[i]
                    .limit(this.buffers[i].position() + bytesToPut);
            this.target.put(this.buffers[i]);
            amount -= bytesToPut;
        }
    }

    /**
     * Spreads the argument's remaining bytes over the slice, filling each buffer's room before the
     * next. The argument's limit is narrowed to each share; e.g. 10 bytes into rooms of 4 and 8
     * copies 4, then 6, ending with the limit back at its original value.
     */
    void fillFrom(ByteBuffer buffer) {
        int amount = buffer.remaining();
        for (int i = this.startIndex; i < this.startIndex + this.count
                && amount > 0; i++) {
            int bytesToGet = Math.min(this.buffers[i].remaining(), amount);
            buffer.limit(buffer.position() + bytesToGet);
            this.buffers[i].put(buffer);
            amount -= bytesToGet;
        }
        assert buffer.remaining() == 0;
    }

    int getTotalRemaining() {
        return this.totalRemaining;
    }

    int getTargetProgress() {
        // Bytes written into the target since construction; e.g. saved position 5 and current
        // position 17 give 12.
        return this.target.position() - this.savedPosition;
    }

    /**
     * Sums how far each slice buffer's position moved past its saved value.
     */
    int getBufferProgress() {
        int totalProgress = 0;
        for (int i = this.startIndex; i < this.startIndex + this.count; i++)
            totalProgress = totalProgress
                    + this.buffers[i].position() - this.savedBufferPositions[i];
        return totalProgress;
    }

    void resetPositions() {
        this.target.position(this.savedPosition);
        for (int i = this.startIndex; i < this.startIndex + this.count; i++)
            this.buffers[i].position(this.savedBufferPositions[i]);
    }

    /**
     * Needed after transferTo, because each touched slice buffer keeps its limit at the end of its
     * copied share.
     */
    void resetLimits() {
        this.target.limit(this.savedLimit);
        for (int i = this.startIndex; i < this.startIndex + this.count; i++)
            this.buffers[i].limit(this.savedBufferLimits[i]);
    }

    private static String[] messages;

    static {
        String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        messages = decoded;
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

}
