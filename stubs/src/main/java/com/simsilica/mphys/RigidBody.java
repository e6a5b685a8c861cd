// Stand-in for the com.simsilica.mphys physics library, which no registry serves.
// Plain: a point mass with a box shape, moved by MPhysSystem; no rotation dynamics, no sleeping.
package com.simsilica.mphys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

public class RigidBody<K, S> {

    public final K id;
    public final S shape;
    public final Vec3d position = new Vec3d();
    public final Quatd orientation = new Quatd();

    private final Vec3d linearVelocity = new Vec3d();
    private final Vec3d rotationalVelocity = new Vec3d();
    private final Vec3d forces = new Vec3d();
    private final Vec3d linearAcceleration = new Vec3d();
    private double linearDamping;
    private final double inverseMass;
    private AbstractControlDriver<K, S> controlDriver;

    public RigidBody( K id, S shape, double inverseMass ) {
        this.id = id;
        this.shape = shape;
        this.inverseMass = inverseMass;
    }

    /**
     *  The live velocity: changes to it change the body.
     */
    public Vec3d getLinearVelocity() {
        return linearVelocity;
    }

    /**
     *  The live sum of the forces for the next step.
     */
    public Vec3d getForces() {
        return forces;
    }

    public Vec3d getRotationalVelocity() {
        return rotationalVelocity;
    }

    public void setRotationalVelocity( Vec3d rotationalVelocity ) {
        this.rotationalVelocity.set(rotationalVelocity);
    }

    /**
     *  The acceleration applied every step whatever the mass: gravity.
     */
    public void setLinearAcceleration( Vec3d linearAcceleration ) {
        this.linearAcceleration.set(linearAcceleration);
    }

    public Vec3d getLinearAcceleration() {
        return linearAcceleration;
    }

    /**
     *  The share of the velocity lost per second.
     */
    public void setLinearDamping( double linearDamping ) {
        this.linearDamping = linearDamping;
    }

    public double getLinearDamping() {
        return linearDamping;
    }

    public double getInverseMass() {
        return inverseMass;
    }

    /**
     *  Adds the force.  The stand-in has no rotation dynamics, so the point
     *  and the torque scale cause no spin.
     */
    public void addForceAtPoint( Vec3d force, double torqueScale, Vec3d point ) {
        forces.addLocal(force);
    }

    /**
     *  The stand-in's bodies never sleep.
     */
    public void wakeUp( boolean force ) {
    }

    public double getTemperature() {
        return 1;
    }

    public void setControlDriver( AbstractControlDriver<K, S> controlDriver ) {
        this.controlDriver = controlDriver;
        controlDriver.initialize(this);
    }

    public AbstractControlDriver<K, S> getControlDriver() {
        return controlDriver;
    }

    @Override
    public String toString() {
        return "RigidBody[" + id + ", " + position + "]";
    }
}
