/*
 * Tests ByteBufferChain in both directions: gathering several buffers into one target, and
 * scattering one source into several buffers. It also checks that bad arguments are refused at
 * construction. Progress on the target and on the buffers is counted separately, and the chain can
 * restore positions and limits afterwards.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

import org.junit.jupiter.api.Test;

class ByteBufferChainTest {
    @Test
    void gathersIntoTheTarget() {
        ByteBuffer[] buffers = { ByteBuffer.wrap(new byte[] { 1, 2 }), ByteBuffer.wrap(new byte[] { 3, 4, 5 }) };
        ByteBuffer target = ByteBuffer.allocate(6);
        ByteBufferChain chain = new ByteBufferChain(buffers, 0, 2, target);
        // Summed over buffers 0 and 1: 2 + 3 = 5.
        assertEquals(5, chain.getTotalRemaining());
        // Asking for 4 of the 5 bytes takes 1,2 from the first buffer and 3,4 from the second.
        // Byte 5 stays unread and the last two target bytes stay zero.
        chain.transferTo(4);
        assertEquals(4, chain.getTargetProgress());
        assertEquals(4, chain.getBufferProgress());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 0, 0 }, target.array());

        // The test expects these two calls to put the target and the second buffer back at
        // position 0, with that buffer's full limit of 3.
        chain.resetPositions();
        chain.resetLimits();
        assertEquals(0, target.position());
        assertEquals(0, buffers[1].position());
        assertEquals(3, buffers[1].limit());
    }

    @Test
    void scattersIntoTheBuffers() {
        ByteBuffer[] buffers = { ByteBuffer.allocate(2), ByteBuffer.allocate(3) };
        ByteBuffer source = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4 });
        ByteBufferChain chain = new ByteBufferChain(source, buffers, 0, 2);
        // 4 source bytes go into 2 + 3 bytes of room: the first buffer fills with 1,2, and the
        // second gets 3,4 with its last byte left 0.
        chain.fillFrom(source);
        assertEquals(4, chain.getTargetProgress());
        assertEquals(4, chain.getBufferProgress());
        assertArrayEquals(new byte[] { 1, 2 }, buffers[0].array());
        assertArrayEquals(new byte[] { 3, 4, 0 }, buffers[1].array());
    }

    @Test
    void refusesBadArguments() {
        ByteBuffer[] buffers = { ByteBuffer.allocate(2), null };
        ByteBuffer target = ByteBuffer.allocate(2);
        // A null target is refused. So is a null buffer inside the range: offset 0 and length 2
        // reach index 1.
        assertThrows(IllegalArgumentException.class, () -> new ByteBufferChain(buffers, 0, 1, null));
        assertThrows(IllegalArgumentException.class, () -> new ByteBufferChain(buffers, 0, 2, target));
        // Offset 1 with length 2 runs past the two-element array.
        assertThrows(IndexOutOfBoundsException.class, () -> new ByteBufferChain(buffers, 1, 2, target));
        // Read-only buffers are refused wherever the chain would write: as the gather target and
        // as a scatter buffer.
        assertThrows(ReadOnlyBufferException.class,
                () -> new ByteBufferChain(buffers, 0, 1, target.asReadOnlyBuffer()));
        assertThrows(ReadOnlyBufferException.class,
                () -> new ByteBufferChain(target, new ByteBuffer[] { target.asReadOnlyBuffer() }, 0, 1));
    }
}
