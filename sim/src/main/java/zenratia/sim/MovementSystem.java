/*
 * Keeps one PlayerDriver for each entity that has a MovementInput. Between start and stop, an
 * EntityContainer tracks those entities. On each update it makes a new driver the control driver
 * of the entity's physics body, passes changed input to the drivers, and disables a driver when
 * its entity leaves the set. Bodies come from MPhysSystem, so one must exist when a driver is
 * added.
 */
package zenratia.sim;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.RigidBody;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.es.MovementInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Gives each entity with a MovementInput a PlayerDriver on its body and
 *  hands the driver each new input.  Runs after MPhysSystem, which creates
 *  the bodies.
 */
public class MovementSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(MovementSystem.class);

    private EntityData ed;
    private MPhysSystem mphys;
    private Drivers drivers;

    public RigidBody<EntityId, MBlockShape> getBody( EntityId id ) {
        return mphys.getBody(id);
    }

    @Override
    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
        this.mphys = getSystem(MPhysSystem.class, true);
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
        // The container is built at start and dropped at stop, so update can only run between the
        // two.
        drivers = new Drivers(ed);
        drivers.start();
    }

    @Override
    public void update( SimTime time ) {
        drivers.update();
    }

    @Override
    public void stop() {
        drivers.stop();
        drivers = null;
    }

    private class Drivers extends EntityContainer<PlayerDriver> {

        public Drivers( EntityData ed ) {
            super(ed, MovementInput.class);
        }

        @Override
        protected PlayerDriver addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            PlayerDriver driver = new PlayerDriver(ed, e.getId());
            getBody(e.getId()).setControlDriver(driver);
            // Applies the current input at once, so a new driver does not wait for the next
            // change.
            updateObject(driver, e);
            return driver;
        }

        @Override
        protected void updateObject( PlayerDriver driver, Entity e ) {
            driver.applyMovementInput(e.get(MovementInput.class));
        }

        @Override
        protected void removeObject( PlayerDriver driver, Entity e ) {
            driver.setEnabled(false);
        }
    }
}
