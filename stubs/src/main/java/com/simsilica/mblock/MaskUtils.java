// Stand-in for the com.simsilica.mblock cell masks, which no registry serves.
// A cell value holds the block type in its low 16 bits and the visible sides above.
package com.simsilica.mblock;

public class MaskUtils {

    public static final int TYPE_MASK = 0xFFFF;

    /**
     *  Returns the value with its six side bits (one per cube face) set to mask.
     */
    public static int setSideMask( int value, int mask ) {
        return (value & TYPE_MASK) | ((mask & 0x3F) << 16);
    }

    public static int getSideMask( int value ) {
        return (value >>> 16) & 0x3F;
    }

    public static int getType( int value ) {
        return value & TYPE_MASK;
    }
}
