/*
 * Builds a modal help popup of two text columns and a button, and shows or hides it by enabling or
 * disabling the state. initialize assembles the window once. onEnable centers it and hands it to
 * Lemur's popup state with a dimmed backdrop. onDisable takes it back off the screen. The button
 * goes through close, which fires GameSessionState's return-to-game trigger rather than changing
 * this state's enabled flag itself.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TabbedPanel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Just manages the showing of the in-game help menu.
 */
public class HelpMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HelpMenuState.class);

    private Container window;
    private TabbedPanel tabs;


    public HelpMenuState() {
        // Starting disabled means attaching the state builds the window without showing it;
        // onEnable runs only after a later setEnabled(true) or toggleEnabled call.
        setEnabled(false);
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    public void close() {
        // This does not touch this state's enabled flag; whatever reacts to the T_RETURN_TO_GAME
        // trigger decides whether the help window goes away.
        getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
    }

    @Override
    protected void initialize( Application app ) {

        window = new Container();
        // Scales the whole window, text and button alike, by 1.5 relative to its normal GUI size.
        window.setLocalScale(1.5f);
        window.addChild(new Label("In Game Help", new ElementId("window.title")));

        // Two columns of help text side by side
        Container help = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // The enclosing container uses SpringGridLayout with X as the major axis, so col1 and col2
        // are laid out next to each other.
        Container col1 = help.addChild(new Container());
        // The 10-unit insets on every side keep the two text columns from running into each other
        // and into the window edge.
        col1.setInsets(new Insets3f(10, 10, 10, 10));
        Container col2 = help.addChild(new Container());
        col2.setInsets(new Insets3f(10, 10, 10, 10));

        // Java text blocks strip the shared leading indentation, so the deeper indents below
        // survive as sub-item indents in the label text.
        String left = """
                What can I do?
                    Currently, you can walk around the world and
                    build things.
                    More exciting things to come in future updates.

                What are the controls?
                    WASD moves and Mouse looks. Shift runs.
                    Space jumps.  'Q' flies up.
                    Left mouse deletes a block.
                    Right mouse places a block.
                    'C' selects the block type under the cursor.
                    'E' opens the block type selector menu.
                    Mouse wheel changes block rotation.
                    Tab opens/closes the player menu with the map.
                    Esc opens the in-game menu with the settings
                      menu, exit button, etc.
                    Enter/return opens the chat bar/command console
                      which in single player doesn't do much.
                    F5 toggles detailed JME frame stats.

                    PrtScr will save a screen shot.

                If you take some cool screen shots and post them
                @ me and I'll repost them!""";
        // The \s escapes keep a trailing space on those lines that text block processing would
        // otherwise strip.
        String right = """
                Why are things so slow when I first start?
                    When a new world is created, the far buildings have to be
                    generated. This is currently kind of slow.
                    You can tell if this is happening by looking at the upper
                    right debug panel at 'Low:' with 'Queued' and 'Active'.\s
                    These indicate how many tiles are in progress with detailed
                    progress on the active items in the lower right of the screen.
                    Once this generation completes it is saved and won't have
                    to do it again for this world. Crossing a new tile boundary
                    will add 5 new tasks as it generates the newly discovered
                    tiles.

                Is lighting correct?
                    There are some bugs in the lighting updates as there are
                    some differences in how dynamic lighting is calculated
                    versus the whole world initial calculation.
                    Holding the control key and left clicking a block will\s
                    regenerate the lighting for an area.
                    (Note: it's actually the full world generation that is most
                     wrong though.)""";

        col1.addChild(new Label(left));
        col2.addChild(new Label(right));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // Blank labels on either side take up the spare width in the X-major row, so the button
        // sits between them.
        buttons.addChild(new Label(""));
        // CallMethodAction finds close() by name at runtime, so renaming that method breaks the
        // button without any compile error.
        ActionButton button = buttons.addChild(new ActionButton(new CallMethodAction(this, "close")));
        button.setTextHAlignment(HAlignment.Center);
        buttons.addChild(new Label(""));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Centering and showing are queued on the application rather than done inside the enable
        // call; the window goes to the popup layer with a 75% opaque black backdrop behind it.
        getApplication().enqueue(()-> {
            getState(GuiState.class).center(window);
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0,0,0,0.75f));
        });
    }

    @Override
    public void update( float tpf ) {
    }

    @Override
    protected void onDisable() {
        // Detaches the window from whatever node the popup state placed it under; the window
        // object is kept and reused on the next enable.
        window.removeFromParent();
    }
}
