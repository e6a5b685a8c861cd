// Stand-in for the com.simsilica.mblock collision system, which no registry serves.
// A cell is solid when its block type has a collider.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

import java.util.Iterator;

public class MBlockCollisionSystem {

    private final World world;
    private final Collider[] colliders;

    public MBlockCollisionSystem( World world, Collider[] colliders ) {
        this.world = world;
        this.colliders = colliders;
    }

    public boolean isSolid( int type ) {
        return type > 0 && type < colliders.length && colliders[type] != null;
    }

    public boolean isSolid( int x, int y, int z ) {
        return isSolid(world.getWorldCell(new Vec3d(x + 0.5, y + 0.5, z + 0.5)));
    }

    /**
     *  Returns the solid cells that the ray enters within the distance, nearest first.
     */
    public Iterator<BlockIterator.Intersection> rayIterator( Rayd ray, int distance ) {
        return new BlockIterator(world, ray, distance, this::isSolid);
    }
}
