// Stand-in for the com.simsilica.mphys contacts, which no registry serves.
package com.simsilica.mphys;

import com.simsilica.mathd.Vec3d;

/**
 *  A contact of body1 with body2, or with the world where body2 is null.
 *  The normal points from the other side towards body1.
 */
public class Contact<K, S> {
    public RigidBody<K, S> body1;
    public RigidBody<K, S> body2;
    public Vec3d contactNormal = new Vec3d();
    public Vec3d contactPoint = new Vec3d();
    public double friction;
}
