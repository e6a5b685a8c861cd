// Stand-in for the com.simsilica.mworld tile ids, which no registry serves.
// A tile is a 16384 x 16384 column of the world.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

public class TileId {

    public static final int TILE_SIZE = 16384;

    private final int x;
    private final int z;

    private TileId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static TileId fromWorld( Vec3d pos ) {
        return fromWorld(pos.x, pos.z);
    }

    public static TileId fromWorld( double x, double z ) {
        return new TileId((int)Math.floor(x / TILE_SIZE), (int)Math.floor(z / TILE_SIZE));
    }

    /**
     *  Returns the world origin of the tile, in store or in a new Vec3i
     *  when store is null.
     */
    public Vec3i getWorld( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return store.set(x * TILE_SIZE, 0, z * TILE_SIZE);
    }

    @Override
    public String toString() {
        return "TileId[" + x + ", " + z + "]";
    }
}
