/*
 * Runs the single-player server inside the client. The constructor registers the entity data, a
 * flat dirt world, the shell, physics, the game systems and the session service in one
 * GameSystemManager. The manager is initialized and started when this state initializes. It is
 * then updated once per frame and stopped and terminated on cleanup. ConnectionState reaches the
 * server's services and step time through getSystems and getSession.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityData;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.World;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.state.MessageState;

import zenratia.GameConstants;
import zenratia.net.server.GameSessionHostedService;
import zenratia.shell.ShellService;
import zenratia.sim.ActivationSystem;
import zenratia.sim.MovementSystem;
import zenratia.sim.PathRecorderSystem;

/**
 *  The single player server, run in this process and stepped once a frame.
 */
public class HostedGameState extends BaseAppState {

    private GameSystemManager systems = new GameSystemManager();
    private GameSessionHostedService session;

    public HostedGameState() {
        systems.register(EntityData.class, new DefaultEntityData());
        // The ground block type is looked up by name when this state is constructed, before the
        // systems are initialized.
        systems.register(World.class, new World(BlockTypeIndex.findType(new BlockName("dirt", "cube"))));
        systems.register(ShellService.class, new ShellService());
        systems.register(MPhysSystem.class, new MPhysSystem(GameConstants.DEFAULT_GRAVITY));
        systems.register(MovementSystem.class, new MovementSystem());
        systems.register(PathRecorderSystem.class, new PathRecorderSystem());
        systems.register(ActivationSystem.class, new ActivationSystem());
        // The player's server shell prints where the client's does
        session = systems.register(GameSessionHostedService.class, new GameSessionHostedService(
                line -> getState(MessageState.class, true).addMessage(line)));
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public GameSessionHostedService getSession() {
        return session;
    }

    @Override
    protected void initialize( Application app ) {
        // Every registered system is initialized before any is started.
        systems.initialize();
        systems.start();
    }

    @Override
    protected void cleanup( Application app ) {
        // Shutdown runs in the reverse order of startup: stop, then terminate.
        systems.stop();
        systems.terminate();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        // The frame's tpf is not passed in; the manager advances its own step time, which
        // ConnectionState's time source reads.
        systems.update();
    }
}
