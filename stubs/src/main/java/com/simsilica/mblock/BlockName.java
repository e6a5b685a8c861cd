// Stand-in for the com.simsilica.mblock block names, which no registry serves.
package com.simsilica.mblock;

import java.util.Objects;

/**
 *  The name of a block type: its base material and its shape.
 */
public class BlockName {

    private final String base;
    private final String shape;

    public BlockName( String base, String shape ) {
        this.base = base;
        this.shape = shape;
    }

    public String getBase() {
        return base;
    }

    public String getShape() {
        return shape;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof BlockName) ) {
            return false;
        }
        BlockName other = (BlockName)o;
        return Objects.equals(base, other.base) && Objects.equals(shape, other.shape);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, shape);
    }

    @Override
    public String toString() {
        return base + ":" + shape;
    }
}
