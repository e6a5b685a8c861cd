// Stand-in for the com.simsilica.mblock cell arrays, which no registry serves.
package com.simsilica.mblock;

/**
 *  A box of cell values, indexed from 0 on each axis.
 */
public class CellArray {

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int[] cells;

    public CellArray( int sizeX, int sizeY, int sizeZ ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new int[sizeX * sizeY * sizeZ];
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    public void setCell( int x, int y, int z, int value ) {
        cells[index(x, y, z)] = value;
    }

    public int getCell( int x, int y, int z ) {
        return cells[index(x, y, z)];
    }

    private int index( int x, int y, int z ) {
        return (y * sizeZ + z) * sizeX + x;
    }
}
