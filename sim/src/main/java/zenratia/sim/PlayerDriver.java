package zenratia.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractControlDriver;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.RigidBody;

import zenratia.GameConstants;
import zenratia.es.MovementInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerDriver extends AbstractControlDriver<EntityId, MBlockShape> {

    static Logger log = LoggerFactory.getLogger(PlayerDriver.class);

    private EntityData ed;
    private EntityId player;

    private Vec3d vTemp = new Vec3d();

    // Ratio of how quickly we push towards velocity
    // ie: how much a contact point is modified by
    // the velocity
    // FIXME: math check
    private double groundImpulse = 200;

    private Vec3d desiredVelocity = new Vec3d();
    private Vec3d forward = new Vec3d();
    private Vec3d sideways = new Vec3d();
    private Quatd facing = new Quatd();
    private Quatd flatFacing = new Quatd();

    private boolean jump;   // hack for now
    private double upThreshold = 0.7;
    private double verticalThreshold = 0.42;
    private double jumpForce = 9;
    private boolean shortJumps = true;
    private boolean autoBounce = true;

    private int groundContactCount = 0;
    private Vec3d groundVelocity = new Vec3d();
    private EntityId groundEntity;
    private boolean canJump = false;
    private boolean isJumping = false;

    private boolean autoclimbEnabled = true;
    private double climbForce = 4 + -GameConstants.DEFAULT_GRAVITY.y;

    // How high the highest side contact is relative to us
    private double highestSideContact = 0;
    private boolean autoclimb = false;
    private boolean isClimbing = false;

    private Vec3d force = new Vec3d();

    private double[] angles = new double[3];

    private boolean noGravity = false;

    private boolean enabled = true;

    public PlayerDriver( EntityData ed, EntityId player ) {
        this.ed = ed;
        this.player = player;
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void initialize( RigidBody<EntityId,MBlockShape> body ) {
        super.initialize(body);

        if( noGravity ) {
            body.setLinearAcceleration(new Vec3d(0, 0, 0));
        }
        body.setLinearDamping(0.2);
    }

    public void applyMovementInput( MovementInput input ) {
        if( log.isTraceEnabled() ) {
            log.trace("applyInput(" + input + ")");
        }
        this.jump = input.isJumping();
        Vec3d move = input.getMove();
        double up = move.y;

        // Directly calculate facing xz movement
        forward.set(0, 0, move.z);
        // Forward is flattened to the xz plane and rescaled to |move.z|, so looking up or down
        // does not slow walking. The threshold avoids normalizing a near-zero vector.
        if( Math.abs(move.z) > 0.001 ) {
            input.getFacing().mult(forward, forward);
            forward.y = 0;
            forward.normalizeLocal().multLocal(Math.abs(move.z));
        }
        sideways.set(move.x, 0, 0);
        input.getFacing().mult(sideways, sideways);

        desiredVelocity.set(forward).addLocal(sideways);
        desiredVelocity.y += up;

        facing.set(input.getFacing());

        // Create an on-the-xz facing that matches the y
        // of the flying camera
        Vec3d dir = input.getFacing().mult(Vec3d.UNIT_Z);
        double flatRads = Math.atan2(dir.x, dir.z);
        // A degenerate facing falls back to a heading of 0 rather than feeding NaN into
        // fromAngles.
        if( Double.isNaN(flatRads) || Double.isInfinite(flatRads) ) {
            flatRads = 0;
        }
        flatFacing.fromAngles(0, flatRads, 0);
    }

    @Override
    public void newContact( Contact<EntityId,MBlockShape> contact ) {
        double upness = Vec3d.UNIT_Y.dot(contact.contactNormal);
        // Normals with upness below 0.7 (steeper than about 45.6 degrees) are walls. They get no
        // friction and cannot be stood on.
        if( upness < upThreshold ) {
            // Always slide along walls that are too vertical
            // to stand on.
            contact.friction = 0;

            // See if this contact is "above our heads"
            // Such that we want to climb.
            double dot = desiredVelocity.dot(contact.contactNormal);
            // A negative dot means the desired movement pushes into the wall. Only then is it a
            // climb candidate.
            if( dot < 0 ) {
                // We are trying to walk towards this contact... is it
                // above our head?
                double yRelative = contact.contactPoint.y - getBody().position.y;
                highestSideContact = Math.max(yRelative, highestSideContact);
                autoclimb = autoclimbEnabled;
            }
            return;
        }

        // If this contact is below us then take that
        // into account
        // FIXME: we may need to process depth to see
        // which body is higher (ie: a dynamic body might
        // be deeper than another contact but important!)
        if( contact.body1 == getBody() ) {
            // And only contacts with fairly vertical normals
            // can be jumped from.
            if( upness > verticalThreshold ) {
                canJump = true;
            } else {
                // Always allow jumps if autoclimb is enabled.
                canJump = autoclimbEnabled;
            }

            // Determine if we're standing on a rigid body to
            // match the velocity of.  But obviously it has to
            // be a rigid body to do that.
            if( contact.body2 instanceof RigidBody ) {
                // Only rigid bodies have a velocity to match. Other contacts still allow jumping
                // but add none.
                groundVelocity.addLocal( ((RigidBody)contact.body2).getLinearVelocity());
                groundContactCount++;
                groundEntity = contact.body2.id;
            }
        }
    }

    protected void calculateCollisionData() {
        // Finish up getting our velocity matching device for floating
        // platforms and such.
        if( groundContactCount > 0 ) {
            // This averages over the rigid bodies stood on, e.g. two contacts with y velocities 2
            // and 0 give 1.
            groundVelocity.multLocal(1.0 / groundContactCount);
            log.info("walk: groundVelocity:" + groundVelocity);
        }
    }

    protected void invalidateCollisionData() {
        groundEntity = null;
        groundContactCount = 0;
        groundVelocity.set(0, 0, 0);
        canJump = false;

        highestSideContact = 0;
        autoclimb = false;
        isClimbing = false;
    }

    protected void killVerticalRotation( RigidBody<EntityId,MBlockShape> body ) {
        body.orientation.toAngles(angles);
        // Only yaw is kept, and x/z spin is removed, so the body stays upright.
        if( angles[0] != 0 || angles[2] != 0 ) {
            angles[0] = 0;
            angles[2] = 0;
            body.orientation.fromAngles(angles);
        }
        Vec3d rot = body.getRotationalVelocity();
        if( rot.x != 0 || rot.z != 0 ) {
            rot.x = 0;
            rot.z = 0;
            body.setRotationalVelocity(rot);
        }
    }

    private long nextSpawnUpdateTime = 0;
    private long updateInterval = 5000000000L;

    @Override
    public void update( long frameTime, double step ) {
        if( !enabled ) {
            return;
        }

        RigidBody<EntityId,MBlockShape> body = getBody();
        if( log.isTraceEnabled() ) {
            log.trace("update(" + step + ")  temperature:" + body.getTemperature());
        }

        // See if we need to process any collisions and so forth
        // that we've picked up since last update()
        calculateCollisionData();

        // We never rotate around the x or z axis
        killVerticalRotation(body);

        // If the user directly rotates us then we don't want
        // to wait for other collision detections to undo that...
        body.orientation.set(facing);

        Vec3d velocity = body.getLinearVelocity();

        // Calculate the velocity difference in Y specifically for
        // deciding if we're falling or hitting the ground.
        double verticalVelocity = velocity.y - groundVelocity.y;

        if( desiredVelocity.lengthSq() > 0 ) {
            // Apply force at our contact point in the
            // direction of the difference between our current velocity
            // and desired velocity
            force.set(desiredVelocity).subtractLocal(velocity);
            // Adding groundVelocity makes the target velocity relative to a moving platform
            // underfoot.
            force.addLocal(groundVelocity);

            // If flying is turned off then don't even consider the y direction
            if( desiredVelocity.y == 0 ) {
                force.y = 0;
            }
            // The velocity shortfall is scaled by 2000. For example, 1 unit/s short gives a force
            // of 2000.
            force.multLocal(groundImpulse * 10);

            // Climbing applies only while no wall contact is above the body's position
            // (highestSideContact <= 0). climbForce times mass cancels a downward
            // DEFAULT_GRAVITY.y and adds 4 more units of upward acceleration.
            if( !isJumping && autoclimb && highestSideContact <= 0 ) {
                double mass = (1.0 / body.getInverseMass());
                force.y += climbForce * mass;
                isClimbing = true;
            }
            // Apply the force at the point on the bottom of us that could be
            // what we are standing on
            body.addForceAtPoint(force, 0.1, body.position.subtract(0, 0.8, 0));
        } else if( noGravity ) {
            // Kill any velocity... we don't have any forces applied
            // specifically nor is there gravity, so we must
            // just stop.
            body.getLinearVelocity().set(0, 0, 0);
        }

        // Process jumping
        if( jump ) {
            if( (isClimbing || canJump) && !isJumping ) {
                log.info("walk: -------------------JUMP!   velocity.y:" + velocity.y);
                // Jump speed is relative to the ground, e.g. a platform rising at 1 gives 1 + 9 =
                // 10.
                velocity.y = groundVelocity.y;
                velocity.y += jumpForce;
                verticalVelocity = velocity.y - groundVelocity.y;
                isJumping = true;
            }
        } else {

            // And if we're jumping and aren't trying to then stop 
            if( shortJumps && isJumping && verticalVelocity > 0 ) {
                log.info("walk: ---------------KILL JUMP!");
                // Letting go of jump while still rising caps upward speed at ground + 2, so a
                // short press gives a short hop.
                velocity.y = Math.min(velocity.y, groundVelocity.y + 2);
            }

            // If we're not trying to jump then we can jump again
            // when/if we land.
            isJumping = false;
        }

        if( isJumping ) {
            log.info("walk:  y velocity:" + verticalVelocity);
        }

        // After the apex, any new ground collision should be
        // considered "bouncing"
        if( autoBounce && isJumping && verticalVelocity <= 0 ) {
            isJumping = false;
            log.info("walk: ---------------Jump done, faling.");
        }

        body.wakeUp(true);

        // The last thing we do is clear out all of our
        // accumulated collision data.
        invalidateCollisionData();

        // The spawn position is written at most once per 5,000,000,000 units of frameTime, not
        // every step.
        if( frameTime > nextSpawnUpdateTime ) {
            nextSpawnUpdateTime = frameTime + updateInterval;
            ed.setComponent(player, new SpawnPosition(GameConstants.PHYSICS_GRID,
                    body.position, body.orientation));
        }
    }
}
