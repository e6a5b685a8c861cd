// Stand-in for the com.simsilica.mblock collider factories, which no registry serves.
package com.simsilica.mblock.phys.collision;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.phys.Collider;

public class ColliderFactories {

    /**
     *  The stand-in's colliders are all unit cubes, so there are no detailed
     *  shapes to leave out.
     */
    public ColliderFactories( boolean simpleShapes ) {
    }

    /**
     *  Returns a collider per type, null where the type is null (empty).
     */
    public Collider[] createColliders( BlockType[] types ) {
        Collider[] result = new Collider[types.length];
        for( int i = 0; i < types.length; i++ ) {
            if( types[i] != null ) {
                result[i] = new Collider();
            }
        }
        return result;
    }
}
