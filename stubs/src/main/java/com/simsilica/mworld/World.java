// Stand-in for the com.simsilica.mworld block world library, which no registry serves.
// Plain: a flat ground of one block type below y = 0, empty above, plus the edits made to it.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.HashMap;
import java.util.Map;

public class World {

    private final int groundType;
    private final Map<Vec3i, Integer> edits = new HashMap<>();
    private long version;

    public World( int groundType ) {
        this.groundType = groundType;
    }

    /**
     *  Returns the block type of the cell containing the world position,
     *  0 for empty.
     */
    public int getWorldCell( Vec3d pos ) {
        Vec3i cell = toCell(pos);
        Integer edit = edits.get(cell);
        if( edit != null ) {
            return edit;
        }
        return cell.y < 0 ? groundType : 0;
    }

    public void setWorldCell( Vec3d pos, int type ) {
        edits.put(toCell(pos), type);
        version++;
    }

    /**
     *  Raised by each edit, so views know when to redraw.
     */
    public long getVersion() {
        return version;
    }

    private static Vec3i toCell( Vec3d pos ) {
        return new Vec3i((int)Math.floor(pos.x), (int)Math.floor(pos.y), (int)Math.floor(pos.z));
    }
}
