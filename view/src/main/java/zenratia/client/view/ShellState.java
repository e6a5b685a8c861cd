package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.simsilica.input.MovementFunctions;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.MessageState;

import zenratia.client.MainGameFunctions;
import zenratia.shell.CommandShell;

/**
 *  The client's command shell: Enter opens a console whose lines run in
 *  it, and its output shows as messages.
 */
public class ShellState extends BaseAppState {

    // Made up front: other states add their commands before this one initializes
    private CommandShell clientShell = new CommandShell(line -> getState(MessageState.class, true).addMessage(line));
    private MessageState messages = new MessageState();
    private CommandConsoleState console = new CommandConsoleState();
    private boolean consoleOpen;

    public CommandShell getClientShell() {
        return clientShell;
    }

    @Override
    protected void initialize( Application app ) {
        getStateManager().attach(messages);
        // Returning false closes the console after each command
        console.setCommandEntry(line -> {
            clientShell.execute(line);
            return false;
        });
        getStateManager().attach(console);
        GuiGlobals.getInstance().getInputMapper().map(CommandConsoleState.F_OPEN_CONSOLE, KeyInput.KEY_RETURN);
    }

    @Override
    protected void cleanup( Application app ) {
        getStateManager().detach(console);
        getStateManager().detach(messages);
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        // Typed keys also reach the game's functions, so those are off while
        // the console is open
        if( console.isEnabled() != consoleOpen ) {
            consoleOpen = console.isEnabled();
            InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
            for( String group : new String[] { MainGameFunctions.GROUP_IN_GAME, MovementFunctions.GROUP_MOVEMENT } ) {
                if( consoleOpen ) {
                    inputMapper.deactivateGroup(group);
                } else {
                    inputMapper.activateGroup(group);
                }
            }
        }
    }
}
