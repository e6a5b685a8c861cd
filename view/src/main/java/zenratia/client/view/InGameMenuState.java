/*
 * Modal in-game menu with a settings button and an exit button, built once in initialize and
 * hidden at start. Enabling it queues a task that centers the window and shows it as a modal popup
 * over a half-transparent black backdrop. Both buttons forward to GameSessionState.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GuiState;

/**
 *  The in-game menu that Esc opens: settings and exit.
 */
public class InGameMenuState extends BaseAppState {

    private Container window;

    public InGameMenuState() {
        setEnabled(false);
    }

    public void settings() {
        // Called by name from the settings button; it asks the session to move to the settings
        // menu rather than opening it directly.
        getState(GameSessionState.class).trigger(GameSessionState.T_OPEN_SETTINGS_MENU);
    }

    public void exit() {
        getState(GameSessionState.class).exit();
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container();
        window.addChild(new Label("Game Menu", new ElementId("window.title")));
        window.addChild(new ActionButton(new CallMethodAction(this, "settings")));
        window.addChild(new ActionButton(new CallMethodAction(this, "exit")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // The popup is shown from the application's task queue on a later update, not inside
        // onEnable itself.
        getApplication().enqueue(()-> {
            getState(GuiState.class).center(window);
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        });
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
