/*
 * Serves one player on the server. At initialize it creates the avatar with a spawn position, a
 * body position and zeroed inputs, and gets a shell for it from ShellService. The input setters
 * replace the avatar's components; commands act on the avatar or a given target through the path
 * recorder, or store a selected block type. EntityData, PathRecorderSystem and ShellService are
 * fetched as required, so they must be registered before initialize. Terminate removes the avatar.
 */
package zenratia.net.server;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.sim.AbstractGameSystem;

import java.util.Arrays;
import java.util.function.Consumer;

import zenratia.GameConstants;
import zenratia.es.ActivationInput;
import zenratia.es.MovementInput;
import zenratia.net.GameSession;
import zenratia.shell.CommandShell;
import zenratia.shell.ShellService;
import zenratia.sim.PathRecorderSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The server half of one player's game session: the player's avatar, its
 *  shell, and the commands and inputs the player sends.
 */
public class GameSessionHostedService extends AbstractGameSystem implements GameSession {

    static Logger log = LoggerFactory.getLogger(GameSessionHostedService.class);

    /**
     * Where each new avatar spawns, on GameConstants.PHYSICS_GRID.
     */
    private static final Vec3d SPAWN_LOCATION = new Vec3d(16, 1, 16);

    private Consumer<String> shellOutput;
    private EntityData ed;
    private PathRecorderSystem pathRecorder;
    private EntityId avatar;
    private CommandShell shell;
    /**
     * Set only by "selectType"; 0 until one is sent.
     */
    private int selectedType;

    /**
     *  Creates the session whose shell prints through the given output.
     */
    public GameSessionHostedService( Consumer<String> shellOutput ) {
        this.shellOutput = shellOutput;
    }

    @Override
    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
        this.pathRecorder = getSystem(PathRecorderSystem.class, true);

        // The zeroed MovementInput is set from the start so the avatar at once falls in the
        // movement system's MovementInput container and gets a driver before the player sends
        // anything.
        avatar = ed.createEntity();
        ed.setComponents(avatar,
                         new SpawnPosition(GameConstants.PHYSICS_GRID, SPAWN_LOCATION, new Quatd()),
                         new BodyPosition(),
                         new MovementInput(new Vec3d(), new Quatd(), (byte)0),
                         new ActivationInput((byte)0, 0, 0));
        // The shell is kept under the avatar id, so ShellService.getShell(avatar) finds it.
        shell = getSystem(ShellService.class, true).createShell(avatar, shellOutput);
        log.info("Avatar:" + avatar);
    }

    @Override
    protected void terminate() {
        ed.removeEntity(avatar);
    }

    @Override
    public EntityId getAvatar() {
        return avatar;
    }

    @Override
    public void setMovementInput( MovementInput input ) {
        // Replacing the component is how input reaches the simulation: MovementSystem's container
        // sees the change on its next update.
        ed.setComponent(avatar, input);
    }

    @Override
    public void setActivationInput( ActivationInput input ) {
        ed.setComponent(avatar, input);
    }

    /**
     *  Returns the block type last sent with "selectType".
     */
    public int getSelectedType() {
        return selectedType;
    }

    /**
     *  A failing command reports its message to the player's shell and
     *  returns null.
     */
    @Override
    public Object executeCommand( String command, EntityId target, Object... args ) {
        EntityId id = target == null ? avatar : target;
        try {
            switch( command ) {
                case "record":
                    pathRecorder.record(id);
                    return null;
                case "play":
                    pathRecorder.play(id);
                    return null;
                case "stop":
                    return pathRecorder.stop(id);
                case "selectType":
                    // Expects one Integer argument. A missing argument or another type throws, and
                    // the catch below reports it to the shell.
                    selectedType = (Integer)args[0];
                    return null;
                default:
                    // Unknown commands are only logged, with nothing sent to the shell.
                    log.info("executeCommand(" + command + ", " + id + ", " + Arrays.toString(args) + ")");
                    return null;
            }
        } catch( RuntimeException e ) {
            // Only runtime exceptions are caught. The message goes to both the log and the
            // player's shell, as the test of "play" without a recording expects.
            log.warn("Error running:" + command, e);
            shell.getWriter().println("Error running " + command + ": " + e.getMessage());
            return null;
        }
    }
}
