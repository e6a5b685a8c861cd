// Stand-in for the com.simsilica.mblock block types, which no registry serves.
package com.simsilica.mblock;

public class BlockType {

    private final BlockName name;

    public BlockType( BlockName name ) {
        this.name = name;
    }

    public BlockName getName() {
        return name;
    }

    @Override
    public String toString() {
        return "BlockType[" + name + "]";
    }
}
