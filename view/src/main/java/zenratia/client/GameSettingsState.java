/*
 * Settings window whose sliders change the camera's field of view and the lighting's time of day
 * live. The window is built once in initialize and starts disabled. Each enable first seeds the
 * sliders from the current camera and lighting values, then places the window. While enabled,
 * update pushes every slider change back through versioned references. The close button hands
 * control back to GameSessionState rather than disabling this state itself.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.simsilica.fx.LightingState;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.CameraState;

import zenratia.client.view.GameSessionState;

/**
 *  The settings window: field of view and time of day, applied as they
 *  change.
 */
public class GameSettingsState extends BaseAppState {

    private Container window;
    private Slider fieldOfView;
    private Slider timeOfDay;
    private VersionedReference<Double> fieldOfViewRef;
    private VersionedReference<Double> timeOfDayRef;
    private boolean centered = true;

    public GameSettingsState() {
        // Starts hidden, so the window only appears when something enables the state.
        setEnabled(false);
    }

    /**
     *  Centered on the screen, or else at its upper left.
     */
    public void setCentered( boolean centered ) {
        // Read only in onEnable, so a change takes effect the next time the window opens.
        this.centered = centered;
    }

    public void close() {
        // The close button calls this by its name through CallMethodAction, so renaming the method
        // breaks the button.
        getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container();
        window.addChild(new Label("Settings", new ElementId("window.title")));
        Container props = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X)));
        props.addChild(new Label("Field of View:"));
        fieldOfView = props.addChild(new Slider(Axis.X), 1);
        fieldOfView.getModel().setMinimum(20);
        fieldOfView.getModel().setMaximum(120);
        props.addChild(new Label("Time of Day:"));
        timeOfDay = props.addChild(new Slider(Axis.X), 1);
        timeOfDay.getModel().setMinimum(-0.5);
        timeOfDay.getModel().setMaximum(1.5);
        timeOfDay.setDelta(1 / 12.0);   // an hour
        window.addChild(new ActionButton(new CallMethodAction(this, "close")));
        // The references are taken after the ranges are set, so the setValue calls in onEnable
        // count as changes. The first update after opening therefore writes the read values
        // straight back.
        fieldOfViewRef = fieldOfView.getModel().createReference();
        timeOfDayRef = timeOfDay.getModel().createReference();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // The slider model keeps values within 20..120. A current field of view of 45 stays 45,
        // while one outside the range would be clamped and then written back by update.
        fieldOfView.getModel().setValue(getState(CameraState.class).getFieldOfView());
        timeOfDay.getModel().setValue(getState(LightingState.class).getTimeOfDay());
        if( centered ) {
            getState(GuiState.class).center(window);
        } else {
            Vector3f size = getState(GuiState.class).getGuiSize();
            // Lemur panels hang down from their origin, so y = height - 10 puts the window's top
            // edge 10 pixels below the top of the screen. On a 900-pixel-high screen that is y =
            // 890.
            window.setLocalTranslation(10, size.y - 10, 0);
        }
        getState(GuiState.class).getGuiRoot().attachChild(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // update runs only while the state is enabled, so slider changes apply only while the
        // window is open.
        if( fieldOfViewRef.update() ) {
            getState(CameraState.class).setFieldOfView(fieldOfViewRef.get().floatValue());
        }
        if( timeOfDayRef.update() ) {
            getState(LightingState.class).setTimeOfDay(timeOfDayRef.get().floatValue());
        }
    }
}
