/*
 * Configures and launches the client window, then builds the whole game from app states handed to
 * the SimpleApplication constructor, with the server hosted in the same process. The constructor's
 * states cover workers, GUI, settings, the hosted game, the connection, game time and the session;
 * several of them look each other up when they initialize. Once the application starts,
 * simpleInitApp sets up Lemur and its glass style and installs the movement and in-game key
 * mappings. It finally drops jME's default exit mapping so that Esc reaches the game's own menu
 * mapping.
 */
package zenratia;

import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.system.AppSettings;
import com.simsilica.input.MovementFunctions;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.state.DebugHudState;
import com.simsilica.thread.JobState;

import zenratia.client.GameSettingsState;
import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.TimeState;
import zenratia.client.view.GameSessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Starts the game as a single player game, with the server in the same
 *  process.
 */
public class Main extends SimpleApplication {

    static Logger log = LoggerFactory.getLogger(Main.class);

    public static void main( String... args ) {
        Main main = new Main();
        AppSettings settings = new AppSettings(true);
        settings.setTitle("Zenratia");
        settings.setResolution(1600, 900);
        // No sound device is needed
        settings.setAudioRenderer(null);
        main.setSettings(settings);
        main.setShowSettings(false);
        // Blocks in the calling thread until the application ends; simpleInitApp runs after this
        // on the render thread.
        main.start();
    }

    public Main() {
        // Order matters where states depend on each other: ConnectionState requires
        // HostedGameState, TimeState requires ConnectionState, and each fetches the other with a
        // required lookup, which throws if that state is not attached.
        super(new StatsAppState(),
              new ScreenshotAppState("", System.currentTimeMillis()),
              new JobState("regularWorkers", 4, 1),
              new JobState("priorityWorkers", 2, 1),
              new JobState("backgroundWorkers", 1, 1),
              new DebugHudState(),
              new GuiState(),
              new GameSettingsState(),
              new HostedGameState(),
              new ConnectionState(),
              new TimeState(),
              new GameSessionState());
    }

    @Override
    public void simpleInitApp() {
        // The first call to SystemInfo.getInstance loads build.properties; the logged date is null
        // if the build.date key is absent.
        log.info("Build date:" + SystemInfo.getInstance().getBuildDate());

        // Must come before any GuiGlobals.getInstance() call below, since those read the globals
        // this sets up.
        GuiGlobals.initialize(this);
        BaseStyles.loadGlassStyle();
        GuiGlobals.getInstance().getStyles().setDefaultStyle("glass");

        // Both mapping sets go into this one InputMapper, and MainGameFunctions binds Esc to the
        // in-game menu.
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        MovementFunctions.initializeDefaultMappings(inputMapper);
        MainGameFunctions.initializeDefaultMappings(inputMapper);

        // Esc opens the in-game menu instead of quitting
        inputManager.deleteMapping(INPUT_MAPPING_EXIT);
    }
}
