/*
 * Tests PlayerDriver on its own against a bare RigidBody. Each test sets an input and passes
 * contacts to the driver the way physics would. It then calls update with a time in nanoseconds
 * and a step in seconds and checks the body's forces, its velocity, a contact's friction or the
 * saved SpawnPosition. JUnit makes a new instance for each test, so each starts with a fresh
 * driver and body.
 */
package zenratia.sim;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.RigidBody;

import org.junit.jupiter.api.Test;

import zenratia.es.MovementInput;

/**
 *  The rules PlayerDriver applies to the contacts and inputs of one step.
 */
public class PlayerDriverTest {

    EntityData ed = new DefaultEntityData();
    EntityId player = ed.createEntity();
    PlayerDriver driver = new PlayerDriver(ed, player);
    RigidBody<EntityId, MBlockShape> body = new RigidBody<>(player, null, 1 / 80.0);

    PlayerDriverTest() {
        body.setControlDriver(driver);
    }

    void input( double forward, boolean jump ) {
        driver.applyMovementInput(new MovementInput(new Vec3d(0, 0, forward), new Quatd(), (byte)(jump ? 1 : 0)));
    }

    /**
     * The test body is body1 and the point sits 0.3 along z at the given height. The driver may
     * change the contact's friction. Other is null for a contact with no second body.
     */
    Contact<EntityId, MBlockShape> contact( Vec3d normal, double pointY, RigidBody<EntityId, MBlockShape> other ) {
        Contact<EntityId, MBlockShape> c = new Contact<>();
        c.body1 = body;
        c.body2 = other;
        c.contactNormal = normal;
        c.contactPoint = new Vec3d(0, pointY, 0.3);
        c.friction = 0.5;
        driver.newContact(c);
        return c;
    }

    @Test
    public void wallsGetNoFrictionAndAreClimbedWhenWalkedInto() {
        input(4, false);
        // A normal with an upward part of 0.6 still counts as a wall: its friction is set to 0.
        // Walking forward into it at a point below the middle gives an upward force.
        Contact<EntityId, MBlockShape> wall = contact(new Vec3d(0, 0.6, -0.8), -0.3, null);
        assertEquals(0, wall.friction);
        driver.update(1, 1 / 60.0);
        assertTrue(body.getForces().y > 0, "climbing: " + body.getForces());

        // A wall contact above the body's middle is no step to climb
        body.getForces().set(0, 0, 0);
        contact(new Vec3d(0, 0, -1), 0.5, null);
        driver.update(2, 1 / 60.0);
        assertEquals(0, body.getForces().y);

        // Walking away from the wall climbs nothing
        input(-4, false);
        contact(new Vec3d(0, 0, -1), -0.3, null);
        driver.update(3, 1 / 60.0);
        assertEquals(0, body.getForces().y);

        // A straight-up normal counts as ground and keeps its friction of 0.5.
        Contact<EntityId, MBlockShape> ground = contact(new Vec3d(0, 1, 0), -0.8, null);
        assertEquals(0.5, ground.friction);
    }

    @Test
    public void groundAllowsAJumpAndLettingGoCapsTheRise() {
        input(0, true);
        driver.update(1, 1 / 60.0);
        assertEquals(0, body.getLinearVelocity().y, "no ground, no jump");

        contact(new Vec3d(0, 1, 0), -0.8, null);
        driver.update(2, 1 / 60.0);
        // With a ground contact in the step, a held jump sets the upward velocity to 9.
        assertEquals(9, body.getLinearVelocity().y);

        // Still held while rising: no second jump, no cap
        body.getLinearVelocity().y = 5;
        contact(new Vec3d(0, 1, 0), -0.8, null);
        driver.update(3, 1 / 60.0);
        assertEquals(5, body.getLinearVelocity().y);

        input(0, false);
        driver.update(4, 1 / 60.0);
        // Releasing jump while rising at 5 cuts the upward velocity to 2.
        assertEquals(2, body.getLinearVelocity().y);
    }

    @Test
    public void standingOnMovingBodiesAveragesTheirVelocity() {
        RigidBody<EntityId, MBlockShape> lift = new RigidBody<>(ed.createEntity(), null, 0);
        RigidBody<EntityId, MBlockShape> floor = new RigidBody<>(ed.createEntity(), null, 0);
        lift.getLinearVelocity().set(0, 2, 0);
        input(0, true);
        contact(new Vec3d(0, 1, 0), -0.8, lift);
        contact(new Vec3d(0, 1, 0), -0.8, floor);
        driver.update(1, 1 / 60.0);
        // The two ground contacts move upward at 2 and 0, which averages to 1. The jump's 9 is
        // added on top, giving 10.
        assertEquals(1 + 9, body.getLinearVelocity().y);
    }

    @Test
    public void spawnPositionIsSavedAtMostEveryFiveSeconds() {
        input(0, false);
        driver.update(1, 1 / 60.0);
        // The first update saves a spawn position right away.
        SpawnPosition first = ed.getComponent(player, SpawnPosition.class);
        assertNotNull(first);
        body.position.set(3, 4, 5);
        // 5_000_000_000 is 4_999_999_999 ns after the save at 1, under five seconds, so nothing is
        // saved. 5_000_000_002 is 5_000_000_001 ns after it, so the moved position is saved.
        driver.update(5_000_000_000L, 1 / 60.0);
        assertSame(first, ed.getComponent(player, SpawnPosition.class));
        driver.update(5_000_000_002L, 1 / 60.0);
        assertEquals(new Vec3d(3, 4, 5), ed.getComponent(player, SpawnPosition.class).getLocation());
    }
}
