// Stand-in for the com.simsilica.mblock type registry, which no registry serves.
// A small fixed table: a few cube bases and one shape in four rotations, all listed under one name.
package com.simsilica.mblock;

public class BlockTypeIndex {

    private static final BlockType[] TYPES = {
        null,   // 0 is empty
        type("dirt", "cube"),
        type("grass", "cube"),
        type("stone", "cube"),
        type("sand", "cube"),
        type("wood", "cube"),
        type("stone", "wedge"),
        type("stone", "wedge"),
        type("stone", "wedge"),
        type("stone", "wedge")
    };

    private static BlockType type( String base, String shape ) {
        return new BlockType(new BlockName(base, shape));
    }

    public static BlockType[] getTypes() {
        return TYPES;
    }

    /**
     *  Returns the type at the index or null when there is none.
     */
    public static BlockType get( int index ) {
        if( index < 0 || index >= TYPES.length ) {
            return null;
        }
        return TYPES[index];
    }

    /**
     *  Returns the first index with the name, or -1.
     */
    public static int findType( BlockName name ) {
        for( int i = 0; i < TYPES.length; i++ ) {
            if( TYPES[i] != null && TYPES[i].getName().equals(name) ) {
                return i;
            }
        }
        return -1;
    }
}
