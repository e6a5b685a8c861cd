/*
 * Declares the four in-game UI input functions in one shared group, and binds each one to its
 * default key.
 */
package zenratia.client;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;

/**
 *  The input functions of the game's UI, active while in game.
 */
public class MainGameFunctions {

    /**
     * All four functions share this group, so the InputMapper can turn them on and off together.
     */
    public static final String GROUP_IN_GAME = "In Game";

    public static final FunctionId F_IN_GAME_MENU = new FunctionId(GROUP_IN_GAME, "In Game Menu");
    public static final FunctionId F_PLAYER_MENU = new FunctionId(GROUP_IN_GAME, "Player Menu");
    public static final FunctionId F_PLAYER_EQUIPMENT = new FunctionId(GROUP_IN_GAME, "Player Equipment");
    public static final FunctionId F_IN_GAME_HELP = new FunctionId(GROUP_IN_GAME, "In Game Help");

    /**
     * Call this once the InputMapper exists. Esc only reaches F_IN_GAME_MENU because Main also
     * removes jME's default exit mapping.
     */
    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        inputMapper.map(F_IN_GAME_MENU, KeyInput.KEY_ESCAPE);
        inputMapper.map(F_PLAYER_MENU, KeyInput.KEY_TAB);
        inputMapper.map(F_PLAYER_EQUIPMENT, KeyInput.KEY_E);
        inputMapper.map(F_IN_GAME_HELP, KeyInput.KEY_F1);
    }
}
