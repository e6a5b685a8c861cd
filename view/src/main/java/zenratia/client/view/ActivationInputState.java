/*
 * Turns mouse buttons and the mouse wheel, with or without either Ctrl key, into avatar activation
 * input and shows a centered cursor on the GUI node while enabled. Button presses go two ways:
 * each press or release is sent at once as a named session command, and it also sets a flag in
 * ActivationHandler. Each frame, update() asks the handler to pack those flags and the wheel steps
 * gathered since the last send into one ActivationInput, but only when something has changed.
 * SessionObserver and the handler share the avatarId field, so commands always target the current
 * avatar. initialize() must run before onEnable() because the cursor node is built there.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

import zenratia.client.net.ConnectionState;
import zenratia.client.net.TimeState;
import zenratia.es.ActivationInput;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationInputState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ActivationInputState.class);

    public static final String GROUP_ACTIVATION = "Activation";
    /**
     * All six functions share GROUP_ACTIVATION, so activateGroup and deactivateGroup turn them on
     * and off together.
     */
    public static final FunctionId F_PRIMARY = new FunctionId( GROUP_ACTIVATION, "Primary" );
    public static final FunctionId F_PRIMARY_ALT = new FunctionId( GROUP_ACTIVATION, "Primary Alt" );
    public static final FunctionId F_SECONDARY = new FunctionId( GROUP_ACTIVATION, "Secondary" );
    public static final FunctionId F_SECONDARY_ALT = new FunctionId( GROUP_ACTIVATION, "Secondary Alt" );    
    public static final FunctionId F_PRIMARY_SELECTOR = new FunctionId( GROUP_ACTIVATION, "Primary Sel." );
    public static final FunctionId F_SECONDARY_SELECTOR = new FunctionId( GROUP_ACTIVATION, "Secondary Sel." );

    private EntityData ed;
    private EntityId avatarId;
    private GameSession session;
    private ActivationHandler activationHandler = new ActivationHandler();
    /**
     * The same observer instance is added in initialize() and removed in cleanup(), so the removal
     * matches the registration.
     */
    private SessionObserver sessionObserver = new SessionObserver();
    
    private TimeState time;
   
    private Node cursor;
    private Geometry cursorGeom;
    /**
     * Base cursor size in GUI units; the quad edge is size * 4 / 3, so 24 gives 32 before screen
     * scaling.
     */
    private int size = 24;
    private ColorRGBA cursorColor = new ColorRGBA( 1, 1, 1, 1 );    
    
    protected Node getGuiNode() {
        return ((SimpleApplication)getApplication()).getGuiNode();
    }
    
    @Override
    protected void initialize( Application app ) {
        // The true flag makes getState fail right away if the connection, time or session state is
        // not attached, rather than returning null.
        ed = getState( ConnectionState.class, true ).getEntityData();
        
        time = getState( TimeState.class, true );         
        GameSessionState sessionState = getState( GameSessionState.class, true );
        sessionState.addGameSessionListener( sessionObserver );
        session = sessionState.getGameSession();
        // This is only the starting avatar; SessionObserver replaces it when the server assigns a
        // new one.
        avatarId = session.getAvatar();
                       
        // Setup default input mappings               
        GuiGlobals globals = GuiGlobals.getInstance();
        InputMapper inputMapper = globals.getInputMapper();
        inputMapper.map( F_PRIMARY, Button.MOUSE_BUTTON1 );
        inputMapper.map( F_PRIMARY_ALT, Button.MOUSE_BUTTON2 );
        
        // Each Ctrl variant is mapped twice, once per Ctrl key, so either key works.
        inputMapper.map( F_SECONDARY, Button.MOUSE_BUTTON1, KeyInput.KEY_LCONTROL );
        inputMapper.map( F_SECONDARY, Button.MOUSE_BUTTON1, KeyInput.KEY_RCONTROL );
        
        inputMapper.map( F_SECONDARY_ALT, Button.MOUSE_BUTTON2, KeyInput.KEY_LCONTROL );
        inputMapper.map( F_SECONDARY_ALT, Button.MOUSE_BUTTON2, KeyInput.KEY_RCONTROL );
    
        // The wheel alone drives the primary selector, and Ctrl plus the wheel drives the
        // secondary selector.
        inputMapper.map( F_PRIMARY_SELECTOR, Axis.MOUSE_WHEEL );  
        inputMapper.map( F_SECONDARY_SELECTOR, Axis.MOUSE_WHEEL, KeyInput.KEY_LCONTROL );  
        inputMapper.map( F_SECONDARY_SELECTOR, Axis.MOUSE_WHEEL, KeyInput.KEY_RCONTROL );  
        
        
        // Set up the cursor for the input mode        
        float cursorSize = size * 4f / 3f;
        Quad cursorQuad = new Quad( cursorSize, cursorSize );
        
        Texture cursorTexture = globals.loadTexture( "Interface/glass-orb-dark-48.png", false, false );

        cursorGeom = new Geometry( "cursor", cursorQuad );
        Material mat = globals.createMaterial(cursorTexture, false).getMaterial();
        // A white tint keeps the texture's own colors, and alpha blending lets its transparent
        // pixels show what is behind the cursor.
        mat.setColor( "Color", cursorColor );
        mat.getAdditionalRenderState().setBlendMode( RenderState.BlendMode.Alpha );
        cursorGeom.setMaterial( mat );

        cursor = new Node( "cursor" );
        // Centering the geometry on the node origin means the node's translation places the middle
        // of the quad, not a corner, on the target point.
        cursorGeom.center();
        cursor.attachChild( cursorGeom );     
        
        // Keep the cursor sized according to the screen resolution
        float scale = app.getCamera().getHeight() / 900f; 
        cursor.setLocalScale( scale );
    }
    
    @Override
    protected void cleanup( Application app ) {
        // Passing false returns null if the session state has already gone, so cleanup does not
        // fail during shutdown.
        GameSessionState sessionState = getState( GameSessionState.class, false );
        if( sessionState != null ) {
            sessionState.removeGameSessionListener( sessionObserver );
        }
    }
  
    @Override
    protected void onEnable() {
        // The cursor is re-centered each time the state is enabled, in case the screen size
        // changed.
        resetCursorPosition();
        getGuiNode().attachChild( cursor );
        log.info( "cursor size:" + cursor.getWorldBound() + "  cursor scale:" + cursor.getWorldScale() );
        
        // Activate the button mappings
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.activateGroup( GROUP_ACTIVATION ); 
        // The true argument makes the mapper pass the InputState to the named method. The methods
        // are found by name, so renaming a setter breaks the binding without a compile error.
        inputMapper.addDelegate( F_PRIMARY, activationHandler, "setPrimary", true );
        inputMapper.addDelegate( F_PRIMARY_ALT, activationHandler, "setPrimaryAlt", true );
        inputMapper.addDelegate( F_SECONDARY, activationHandler, "setSecondary", true );
        inputMapper.addDelegate( F_SECONDARY_ALT, activationHandler, "setSecondaryAlt", true );
        inputMapper.addAnalogListener( activationHandler, F_PRIMARY_SELECTOR, F_SECONDARY_SELECTOR );        
    }
    
    @Override
    public void update( float tpf ) {
        // This runs every frame, but send() does nothing unless a button or the wheel changed
        // since the last send.
        activationHandler.send();
    }
    
    @Override
    protected void onDisable() {
        cursor.removeFromParent();
                
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup( GROUP_ACTIVATION ); 
        // Each removal must use the same method name string as the matching addDelegate in
        // onEnable().
        inputMapper.removeDelegate( F_PRIMARY, activationHandler, "setPrimary" );
        inputMapper.removeDelegate( F_PRIMARY_ALT, activationHandler, "setPrimaryAlt" );
        inputMapper.removeDelegate( F_SECONDARY, activationHandler, "setSecondary" );
        inputMapper.removeDelegate( F_SECONDARY_ALT, activationHandler, "setSecondaryAlt" );
        inputMapper.removeAnalogListener( activationHandler, F_PRIMARY_SELECTOR, F_SECONDARY_SELECTOR );        
    }

    protected void resetCursorPosition() {
        // Center the cursor on the screen
        int width = getApplication().getCamera().getWidth();
        int height = getApplication().getCamera().getHeight();
        // The cursor goes to the middle of the camera viewport; for example, 1600x900 gives (800,
        // 450).
        cursor.setLocalTranslation( width * 0.5f, height * 0.5f, 0 );
    }
    

    /**
     *  Watches diffs in the session from the server.
     */    
    private class SessionObserver extends DefaultGameSessionListener {
        public void setAvatar( EntityId avatar ) {
            log.info( "setAvatar(" + avatar + ")" );        
            avatarId = avatar;
        }
    }

    /**
     * Holds the latest button states and the wheel steps gathered since the last send. invalid
     * starts true, so the first update sends an all-clear input even before any user action.
     */
    public class ActivationHandler implements AnalogFunctionListener {
        private boolean primary;
        private boolean primaryAlt;
        private boolean secondary;
        private boolean secondaryAlt;

        private int primaryDelta = 0;
        private int secondaryDelta = 0;        
        private boolean invalid = true;
        
        public void setPrimary( InputState value ) {
            primary = value == InputState.Positive;
            // The command carries only the new pressed state; setting invalid also makes the
            // packed input go out on the next update.
            session.executeCommand( "activatePrimary", avatarId, new Object[] { value == InputState.Positive } );
            invalid = true;
        }

        public void setPrimaryAlt( InputState value ) {
            primaryAlt = value == InputState.Positive;
            session.executeCommand( "activatePrimaryAlt", avatarId, new Object[] { value == InputState.Positive } );
            invalid = true;
        }
        
        public void setSecondary( InputState value ) {
            secondary = value == InputState.Positive;
            session.executeCommand( "activateSecondary", avatarId, new Object[] { value == InputState.Positive } );
            invalid = true;
        }
        
        public void setSecondaryAlt( InputState value ) {
            secondaryAlt = value == InputState.Positive;
            session.executeCommand( "activateSecondaryAlt", avatarId, new Object[] { value == InputState.Positive } );
            invalid = true;
        }                
       
        @Override
        public void valueActive( FunctionId func, double value, double tpf ) {
            if( func == F_PRIMARY_SELECTOR ) {
                primaryDelta += (int)value;
                // The block type selection state serves as the primary selector
                BlockTypeSelectionState primarySelectionState = getState( BlockTypeSelectionState.class );
                // Only the primary selector also turns the block rotation in the block type
                // selection state; the secondary selector just adds to its delta.
                primarySelectionState.adjustRotation( (int)value );
                
                invalid = true;
            } else if( func == F_SECONDARY_SELECTOR ) {
                secondaryDelta += (int)value;
                
                invalid = true;
            }

        }
        
        /**
         * Packs each button into its own bit: primary 0x1, primaryAlt 0x2, secondary 0x4,
         * secondaryAlt 0x8. For example, primary and secondaryAlt both held gives 0x9, which fits
         * in the byte.
         */
        public void send() {
            if( !invalid ) {
                return;
            }

            int input = 0;
            if( primary ) {
                input = input | 0x1;
            }
            
            if( primaryAlt ) {
                input = input | 0x2;
            }

            if( secondary ) {
                input = input | 0x4;
            }
            if( secondaryAlt ) {
                input = input | 0x8;
            }
            session.setActivationInput( new ActivationInput( (byte)input, primaryDelta, secondaryDelta ) );
                        
            // The deltas reset after each send, so every message carries only the wheel steps
            // since the one before; two wheel notches up between frames send primaryDelta 2 once,
            // then 0.
            primaryDelta = 0;
            secondaryDelta = 0;
            
            invalid = false;            
        }
    }    
}
