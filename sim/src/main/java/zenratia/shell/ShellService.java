package zenratia.shell;

import com.simsilica.es.EntityId;
import com.simsilica.sim.AbstractGameSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 *  Holds the command shell of each player.
 */
public class ShellService extends AbstractGameSystem {

    private Map<EntityId, CommandShell> shells = new ConcurrentHashMap<>();

    public CommandShell createShell( EntityId player, Consumer<String> output ) {
        CommandShell shell = new CommandShell(output);
        shells.put(player, shell);
        return shell;
    }

    /**
     *  Returns the player's shell or null if it has none.
     */
    public CommandShell getShell( EntityId player ) {
        return shells.get(player);
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void terminate() {
    }
}
