/*
 * Runs the client view of a game session as a composite app state. It builds the movement, camera,
 * lighting, sky and blackboard children up front, then adds the world, terrain and menu children
 * in initialize. Initialize also sets camera, movement, fog and lighting defaults, loads the
 * compiled materials into a GeometryFactory that child states share, and builds a string-keyed UI
 * state machine. Each UI state enables one child app state on entry and disables it on exit. Input
 * functions call public methods by name, and those methods fire the transitions. World, entity
 * data and time source are looked up from ConnectionState on each call.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityData;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.fsm.StateMachine;
import com.simsilica.fx.LightingState;
import com.simsilica.fx.sky.SkySettingsState;
import com.simsilica.fx.sky.SkyState;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.mblock.config.MaterialRegistry;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.World;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;
import com.simsilica.state.CompositeAppState;

import java.io.InputStream;
import java.util.Map;

import zenratia.client.GameSettingsState;
import zenratia.client.MainGameFunctions;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.net.client.GameSessionClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the client view of a current game session.  Metes
 *  out the client states as needed for the server data that we've
 *  received.
 *
 */
public class GameSessionState extends CompositeAppState
{
    static Logger log = LoggerFactory.getLogger(GameSessionState.class);
 
    /**
     * Assigned in initialize and handed out as a GameSession; it is null before then.
     */
    private GameSessionClientService session;
    /**
     * Named materials read from /materials.mset, used only to build geomFactory.
     */
    private Map<String, Material> materials;
    /**
     * Shared with children. BlockTypeSelectionState builds its preview block with it.
     */
    private GeometryFactory geomFactory;
    
    /**
     * Both the state names and the transition names are plain strings, taken from the constants
     * below.
     */
    private StateMachine<String, String> uiFsm;
 
    // All transitions, both default and others
    public static final String T_EXIT = "exit";
    /**
     * A default transition to the in-game state from any UI state. BlockTypeSelectionState fires
     * it for both select and cancel.
     */
    public static final String T_RETURN_TO_GAME = "returnToGame";
    public static final String T_OPEN_GAME_MENU = "openGameMenu";
    public static final String T_OPEN_PLAYER_BOOK = "openPlayerBook";
    public static final String T_OPEN_SETTINGS_MENU = "openSettingsMenu";
    public static final String T_SELECT_TYPE = "selectType";
    public static final String T_OPEN_HELP = "openHelp";
    
    // All states, including the default
    public static final String STATE_IN_GAME = "In Game";
    /**
     * Every state except in-game is paired with one child app state in configureUiStateMachine.
     * The in-game name also names the input group activated in onEnable.
     */
    public static final String STATE_GAME_MENU = "Game Menu";
    public static final String STATE_PLAYER_BOOK = "Player Book";
    public static final String STATE_SETTINGS = "Settings";
    public static final String STATE_SELECT_TYPE = "Select Type"; 
    public static final String STATE_HELP = "Help"; 
    
    /**
     * These children are created with this state. The rest are added later in initialize.
     */
    public GameSessionState()
    {
        super(new MovementState(),
              new CameraState(),
              new LightingState(),
              new SkyState(true),
              new SkySettingsState(),
              new BlackboardState());
    }
    
    public GameSession getGameSession()
    {
        return session;
    }
    
    public GeometryFactory getGeometryFactory()
    {
        return geomFactory;
    }
    
    /**
     * Passing true makes the lookup fail, not return null, when ConnectionState is not attached.
     */
    public World getWorld()
    {
        return getState(ConnectionState.class, true).getService(World.class);
    }
    
    public EntityData getEntityData()
    {
        return getState(ConnectionState.class, true).getEntityData();
    }
    
    public TimeSource getTimeSource()
    {
        return getState(ConnectionState.class, true).getRemoteTimeSource();
    }
    
    /**
     * Must be called after initialize, since session is assigned there.
     */
    public void addGameSessionListener( GameSessionListener l )
    {
        session.addGameSessionListener(l);
    }
 
    public void removeGameSessionListener( GameSessionListener l )
    {
        session.removeGameSessionListener(l);
    }
 
    public void exit()
    {
        log.info("exit()");
 
        // Stops the whole application, not just the session.
        getApplication().stop();
    }
 
    @Override
    protected void initialize( Application app )
    {
        // World and fog settings go on the blackboard before the children that may read them are
        // added.
        getState(BlackboardState.class).set(World.class, getWorld());
        FogSettings fogSettings = new FogSettings();
        getState(BlackboardState.class).set(FogSettings.class, fogSettings);
        fogSettings.setFogColor(new ColorRGBA(0.7f, 0.7f, 0.9f, 1));
        // 3 * 1024 = 3072 units, the distance the tree and rock clip values below copy.
        fogSettings.setFogDistance(3 * 1024);
          
        addChild(new AvatarState());
        addChild(new ActivationInputState());
        addChild(new WorldViewState());
        addChild(new ModelViewState());
        addChild(new TerrainState());
        addChild(new FarTerrainState());
        addChild(new TreeState());
        addChild(new PointCloudState(true).workerPoolId("backgroundWorkers"), true);
        addChild(new HudStatsState(), true);
        addChild(new InGameMenuState(), true);
        addChild(new PlayerMenuState(), true);
        addChild(new BlockTypeSelectionState(), true);
        addChild(new ShellState());
        addChild(new HelpMenuState(), true);
        
        // Set some default camera settings
        getState(CameraState.class).setFieldOfView(60);
        getState(CameraState.class).setNear(0.1f);
        getState(CameraState.class).setFar(8000);
        
        // Default movement settings
        getState(MovementState.class).setWalkSpeed(4.5);
        getState(MovementState.class).setRunSpeed(7.5); 
        
        // Set custom terrain materials
        getChild(TerrainState.class).setMaterialFactory(TerrainMaterials.terrainMaterial(app));
        getChild(FarTerrainState.class).setMaterialFactory(TerrainMaterials.farTerrainMaterial(app));
        getChild(TreeState.class).setMaterialFactory(TerrainMaterials.treeBillboardMaterial(app));
        getChild(PointCloudState.class).setMaterialFactory(TerrainMaterials.pointCloudMaterial(app));
 
        // Set the tree and rock clip distances to match the
        // fog distance
        getChild(TreeState.class).setClipDistance(3 * 1024f);
        getChild(PointCloudState.class).setClipDistance(3 * 1024f);
        
        // Set some default lighting settings
        LightingState lighting = getChild(LightingState.class);
        lighting.setSunColor(new ColorRGBA(1.2f, 1.2f, 1.1f, 1));
        lighting.setTimeOfDay(0.16f);
         
        // The same client service that getGameSession returns and that the listener methods
        // forward to.
        session = getState(ConnectionState.class, true).getService(GameSessionClientService.class);
        
        HostedGameState host = getState(HostedGameState.class);
 
        // Try-with-resources closes the stream. The "not found" exception thrown inside is caught
        // by the same catch and becomes the cause of the wrapping exception.
        try( InputStream in = getClass().getResourceAsStream("/materials.mset") ) {
            if( in == null )
                throw new RuntimeException("Resource /materials.mset not found");
            materials = MaterialRegistry.loadCompiledMaterials(app.getAssetManager(), in);
                 
        } catch( Exception e ) {
            throw new RuntimeException("Error loading /materials.mset", e);
        }
        geomFactory = new GeometryFactory(false, materials);
        
        // Set up a state machine for our client-only layout UI
        configureUiStateMachine();
    } 
    
    @Override
    protected void cleanup( Application app )
    {
        // The method names must match those passed to addDelegate in configureUiStateMachine
        // exactly, or the delegates stay registered.
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");
    }
 
    @Override
    protected void onEnable()
    {
        log.info("onEnable()");
        super.onEnable();
        // Starting enters the start state, whose entry action enables MovementState.
        uiFsm.start();
        
        // Activate the in-game mappings
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();        
        // The group name used here is the in-game state name.
        inputMapper.activateGroup(STATE_IN_GAME);
    }
 
    @Override
    protected void onDisable()
    {
        super.onDisable();
        
        // Deactivate the in-game mappings
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Only the input group is switched off here; the state machine is left as it is.
        inputMapper.deactivateGroup(STATE_IN_GAME);
    }
    
    public void trigger( String transition )
    {
        // Every UI change goes through this, including those fired by other states such as the
        // block palette.
        uiFsm.trigger(transition);
    }
    
    /**
     * This method and the three after it are called by InputMapper through the method-name strings
     * in configureUiStateMachine, so renaming one means updating those strings and the ones in
     * cleanup.
     */
    public void openGameMenu()
    {
        trigger(T_OPEN_GAME_MENU);
    }
    
    public void openPlayerMenu()
    {
        trigger(T_OPEN_PLAYER_BOOK);
    }
        
    public void selectBlockType()
    {
        trigger(T_SELECT_TYPE);
    }
    
    public void openHelp()
    {
        trigger(T_OPEN_HELP);
    }
    
    /**
     *  Sets up the state machine for the in-game UI states, enabling the
     *  matching app state for each UI state, and maps the input functions
     *  that trigger the transitions.
     */
    protected void configureUiStateMachine()
    {
        uiFsm = new StateMachine<>();         
        StateMachine<String, String> fsm = uiFsm;
        // T_EXIT is registered as the machine's default termination.
        fsm.addDefaultTermination(T_EXIT);
 
        // Create the default transitions
        fsm.addDefaultTransition(T_RETURN_TO_GAME, STATE_IN_GAME);
        fsm.addDefaultTransition(T_OPEN_GAME_MENU, STATE_GAME_MENU);
        fsm.addDefaultTransition(T_OPEN_PLAYER_BOOK, STATE_PLAYER_BOOK);
        fsm.addDefaultTransition(T_OPEN_SETTINGS_MENU, STATE_SETTINGS);
        fsm.addDefaultTransition(T_SELECT_TYPE, STATE_SELECT_TYPE);
        fsm.addDefaultTransition(T_OPEN_HELP, STATE_HELP);
        
        // Start in IN_GAME
        fsm.setStart(STATE_IN_GAME);
        
        // Add transitions that can come back to the game state from any
        // "UI" game state
        fsm.getState(STATE_GAME_MENU).addTransition(T_OPEN_GAME_MENU, STATE_IN_GAME);    
        fsm.getState(STATE_PLAYER_BOOK).addTransition(T_OPEN_PLAYER_BOOK, STATE_IN_GAME);
        fsm.getState(STATE_SETTINGS).addTransition(T_OPEN_GAME_MENU, STATE_IN_GAME);
        fsm.getState(STATE_SELECT_TYPE).addTransition(T_SELECT_TYPE, STATE_IN_GAME);
        fsm.getState(STATE_HELP).addTransition(T_OPEN_HELP, STATE_IN_GAME);
        
        // Movement runs only while in game, so the avatar stops whenever a UI screen is open.
        fsm.getState(STATE_IN_GAME).onEnter(()->{getState(MovementState.class).setEnabled(true);})
                                   .onExit(()->{getState(MovementState.class).setEnabled(false);});

        fsm.getState(STATE_GAME_MENU).onEnter(()->{getState(InGameMenuState.class).setEnabled(true);})
                                     .onExit(()->{getState(InGameMenuState.class).setEnabled(false);});
        
        fsm.getState(STATE_PLAYER_BOOK).onEnter(()->{getState(PlayerMenuState.class).setEnabled(true);})
                                       .onExit(()->{getState(PlayerMenuState.class).setEnabled(false);});

        // In game the settings are shown uncentered; they are centered
        // again on exit
        fsm.getState(STATE_SETTINGS).onEnter(()->{
                                        getState(GameSettingsState.class).setCentered(false);
                                        getState(GameSettingsState.class).setEnabled(true);
                                     })
                                     .onExit(()->{
                                        getState(GameSettingsState.class).setEnabled(false);
                                        getState(GameSettingsState.class).setCentered(true);
                                     });        
 
        // Enabling the palette state shows its modal popup, and exiting removes it.
        fsm.getState(STATE_SELECT_TYPE).onEnter(()->{getState(BlockTypeSelectionState.class).setEnabled(true);})
                                           .onExit(()->{getState(BlockTypeSelectionState.class).setEnabled(false);});

        fsm.getState(STATE_HELP).onEnter(()->{getState(HelpMenuState.class).setEnabled(true);})
                                           .onExit(()->{getState(HelpMenuState.class).setEnabled(false);});
        
        // Map the input functions to the methods that trigger the transitions
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Each function maps to the method of the same purpose above. These four registrations are
        // undone in cleanup.
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");
    }
}
