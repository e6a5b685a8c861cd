// Stand-in for the com.simsilica.ext.mphys physics system, which no registry serves.
// Plain physics: box bodies for entities with a SpawnPosition and a BodyPosition, moved by
// their control driver, gravity, forces and damping, pushed out of solid world cells.
package com.simsilica.ext.mphys;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mphys.AbstractControlDriver;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.World;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

/**
 * Steps every body as a point mass with a fixed axis-aligned box, adding gravity, the summed
 * forces and damping to its velocity, then pushing it out of solid cells and recording the frame
 * in its BodyPosition. Unlike the mphys library, this stub has no rotation dynamics, no
 * body-to-body contacts and no sleeping, and the orientation from the SpawnPosition is never
 * changed.
 */
public class MPhysSystem extends AbstractGameSystem {

    // Longer frames are stepped as this long, so the stiff driver forces stay stable
    private static final double MAX_STEP = 1 / 30.0;
    private static final int HISTORY = 12;

    private final Vec3d gravity;
    private final MBlockShape bodyShape = new MBlockShape(new Vec3d(0.3, 0.8, 0.3));
    private final double inverseMass = 1 / 80.0;
    private final double groundFriction = 0.5;

    private EntityData ed;
    private MBlockCollisionSystem collisionSystem;
    private Bodies bodies;

    public MPhysSystem( Vec3d gravity ) {
        this.gravity = gravity;
    }

    public RigidBody<EntityId, MBlockShape> getBody( EntityId id ) {
        return bodies.getObject(id);
    }

    public MBlockCollisionSystem getCollisionSystem() {
        return collisionSystem;
    }

    @Override
    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
        World world = getSystem(World.class, true);
        this.collisionSystem = new MBlockCollisionSystem(world,
                new ColliderFactories(false).createColliders(BlockTypeIndex.getTypes()));
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
        bodies = new Bodies(ed);
        bodies.start();
    }

    @Override
    public void stop() {
        bodies.stop();
    }

    @Override
    public void update( SimTime time ) {
        bodies.update();
        double step = Math.min(time.getTpf(), MAX_STEP);
        for( RigidBody<EntityId, MBlockShape> body : bodies.getArray() ) {
            AbstractControlDriver<EntityId, MBlockShape> driver = body.getControlDriver();
            if( driver != null ) {
                driver.update(time.getTime(), step);
            }
            Vec3d v = body.getLinearVelocity();
            v.addLocal(body.getLinearAcceleration().mult(step));
            v.addLocal(body.getForces().mult(body.getInverseMass() * step));
            v.multLocal(Math.max(0, 1 - body.getLinearDamping() * step));
            body.position.addLocal(v.mult(step));
            body.getForces().set(0, 0, 0);

            collide(body, driver, step);

            ed.getComponent(body.id, BodyPosition.class).addFrame(time.getTime(), body.position,
                                                                   body.orientation, true);
        }
    }

    /**
     *  Pushes the body out of each solid cell it overlaps, through the open
     *  face nearest to it, and hands a contact for that face to the driver.
     */
    protected void collide( RigidBody<EntityId, MBlockShape> body,
                            AbstractControlDriver<EntityId, MBlockShape> driver, double step ) {
        Vec3d half = body.shape.getHalfExtents();
        Vec3d min = body.position.subtract(half);
        Vec3d max = body.position.add(half);
        for( int y = (int)Math.floor(min.y); y <= (int)Math.floor(max.y); y++ ) {
            for( int z = (int)Math.floor(min.z); z <= (int)Math.floor(max.z); z++ ) {
                for( int x = (int)Math.floor(min.x); x <= (int)Math.floor(max.x); x++ ) {
                    if( collisionSystem.isSolid(x, y, z) ) {
                        collideCell(body, driver, step, new int[] { x, y, z });
                    }
                }
            }
        }
    }

    private void collideCell( RigidBody<EntityId, MBlockShape> body,
                              AbstractControlDriver<EntityId, MBlockShape> driver, double step, int[] cell ) {
        Vec3d half = body.shape.getHalfExtents();
        Vec3d lo = body.position.subtract(half);
        Vec3d hi = body.position.add(half);
        int axis = -1;
        int dir = 0;
        double depth = Double.POSITIVE_INFINITY;
        Vec3d point = new Vec3d();
        for( int a = 0; a < 3; a++ ) {
            double below = hi.get(a) - cell[a];       // depth when pushed to the low side
            double above = cell[a] + 1 - lo.get(a);   // depth when pushed to the high side
            if( below <= 0 || above <= 0 ) {
                return;
            }
            point.set(a, (Math.max(lo.get(a), cell[a]) + Math.min(hi.get(a), cell[a] + 1)) * 0.5);
            for( int side = -1; side <= 1; side += 2 ) {
                double d = side < 0 ? below : above;
                int[] next = cell.clone();
                next[a] += side;
                if( d < depth && !collisionSystem.isSolid(next[0], next[1], next[2]) ) {
                    axis = a;
                    dir = side;
                    depth = d;
                }
            }
        }
        if( axis < 0 ) {
            return;  // buried: no open face to leave through
        }
        Vec3d normal = new Vec3d();
        normal.set(axis, dir);
        body.position.addLocal(normal.mult(depth));

        Vec3d v = body.getLinearVelocity();
        double into = v.dot(normal);
        if( into < 0 ) {
            v.subtractLocal(normal.mult(into));
        }

        Contact<EntityId, MBlockShape> contact = new Contact<>();
        contact.body1 = body;
        contact.contactNormal = normal;
        contact.contactPoint = point;
        contact.friction = groundFriction;
        if( driver != null ) {
            driver.newContact(contact);
        }

        // Friction slows the sliding along the face by up to friction * g per second
        Vec3d slide = v.subtract(normal.mult(v.dot(normal)));
        double speed = slide.length();
        if( speed > 0 ) {
            double drop = Math.min(speed, contact.friction * gravity.length() * step);
            v.subtractLocal(slide.multLocal(drop / speed));
        }
    }

    private class Bodies extends EntityContainer<RigidBody<EntityId, MBlockShape>> {

        public Bodies( EntityData ed ) {
            super(ed, SpawnPosition.class, BodyPosition.class);
        }

        @Override
        public RigidBody<EntityId, MBlockShape>[] getArray() {
            return super.getArray();
        }

        @Override
        protected RigidBody<EntityId, MBlockShape> addObject( Entity e ) {
            SpawnPosition spawn = e.get(SpawnPosition.class);
            RigidBody<EntityId, MBlockShape> body = new RigidBody<>(e.getId(), bodyShape, inverseMass);
            body.position.set(spawn.getLocation());
            body.orientation.set(spawn.getOrientation());
            body.setLinearAcceleration(gravity);
            e.get(BodyPosition.class).initialize(e.getId(), HISTORY);
            return body;
        }

        @Override
        protected void updateObject( RigidBody<EntityId, MBlockShape> body, Entity e ) {
            // A new SpawnPosition is where the body respawns next time, not a move
        }

        @Override
        protected void removeObject( RigidBody<EntityId, MBlockShape> body, Entity e ) {
        }
    }
}
