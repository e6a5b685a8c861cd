/*
 * Wires the server systems the hosted game uses into one GameSystemManager with a fixed clock, so
 * time moves only when a test calls step. The world is built from the dirt cube block type, and
 * session shell output is collected in shellLines. All systems are registered before initialize,
 * because the session and movement systems fetch the others then. Start and one step follow, so
 * the avatar is in place before a test begins.
 */
package zenratia.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.World;
import com.simsilica.sim.GameSystemManager;

import java.util.ArrayList;
import java.util.List;

import zenratia.GameConstants;
import zenratia.net.server.GameSessionHostedService;
import zenratia.shell.ShellService;

/**
 *  The server's systems, as the hosted game joins them, stepped at a fixed
 *  60 frames a second.
 */
public class SimHarness {

    /**
     * One sixtieth of a second in nanoseconds, 16_666_666 after integer division.
     */
    public static final long STEP = 1_000_000_000L / 60;

    public final EntityData ed = new DefaultEntityData();
    public final World world = new World(BlockTypeIndex.findType(new BlockName("dirt", "cube")));
    public final List<String> shellLines = new ArrayList<>();
    public final MPhysSystem physics = new MPhysSystem(GameConstants.DEFAULT_GRAVITY);
    public final GameSessionHostedService session = new GameSessionHostedService(shellLines::add);
    public final ShellService shells = new ShellService();
    public final GameSystemManager systems = new GameSystemManager() {
        private long time;

        @Override
        protected void updateTime() {
            // Each update moves the clock on by exactly STEP, whatever the wall time, so runs
            // repeat the same way.
            getStepTime().update(time += STEP);
        }
    };

    public SimHarness() {
        this(new ActivationSystem());
    }

    /**
     * A caller may pass its own ActivationSystem, as the activation test does with a subclass.
     */
    public SimHarness( ActivationSystem activation ) {
        systems.register(EntityData.class, ed);
        systems.register(World.class, world);
        systems.register(ShellService.class, shells);
        systems.register(MPhysSystem.class, physics);
        systems.register(MovementSystem.class, new MovementSystem());
        systems.register(PathRecorderSystem.class, new PathRecorderSystem());
        systems.register(ActivationSystem.class, activation);
        systems.register(GameSessionHostedService.class, session);
        systems.initialize();
        systems.start();
        // One first step lets the systems act on the new avatar before any test input.
        step(1);
    }

    public void step( int frames ) {
        for( int i = 0; i < frames; i++ ) {
            systems.update();
        }
    }

    public EntityId avatar() {
        return session.getAvatar();
    }

    public RigidBody<EntityId, MBlockShape> body() {
        return physics.getBody(avatar());
    }
}
