/*
 * Player book window that Tab opens, with the map inside it. It owns a MapViewState that it
 * attaches in its own initialize and detaches in cleanup. Enabling it queues a task that adds the
 * map to the window on first opening, centers the window and shows it as a modal popup.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GuiState;

/**
 *  The player book that Tab opens, holding the map.
 */
public class PlayerMenuState extends BaseAppState {

    private Container window;
    private MapViewState mapView = new MapViewState();

    public PlayerMenuState() {
        setEnabled(false);
    }

    @Override
    protected void initialize( Application app ) {
        // The map view's lifecycle follows this state; it initializes after this state, so its map
        // isn't ready yet here.
        getStateManager().attach(mapView);
        window = new Container();
        window.addChild(new Label("Player Book", new ElementId("window.title")));
    }

    @Override
    protected void cleanup( Application app ) {
        getStateManager().detach(mapView);
    }

    @Override
    protected void onEnable() {
        getApplication().enqueue(()-> {
            // The map view builds its map when it initializes, after this state
            if( mapView.getMap().getParent() == null ) {
                window.addChild(mapView.getMap());
            }
            getState(GuiState.class).center(window);
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        });
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
