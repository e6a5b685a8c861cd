// Stand-in for the com.simsilica.mphys control drivers, which no registry serves.
package com.simsilica.mphys;

/**
 *  Steers one body: updated before each physics step and told of each
 *  contact that the step finds.
 */
public abstract class AbstractControlDriver<K, S> {

    private RigidBody<K, S> body;

    public void initialize( RigidBody<K, S> body ) {
        this.body = body;
    }

    public RigidBody<K, S> getBody() {
        return body;
    }

    public abstract void update( long frameTime, double step );

    public abstract void newContact( Contact<K, S> contact );
}
