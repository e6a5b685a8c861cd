// Stand-in for the com.simsilica.mblock physics shapes, which no registry serves.
// Plain: an axis-aligned box around the body position.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Vec3d;

public class MBlockShape {

    private final Vec3d halfExtents;

    public MBlockShape( Vec3d halfExtents ) {
        this.halfExtents = halfExtents;
    }

    public Vec3d getHalfExtents() {
        return halfExtents;
    }
}
