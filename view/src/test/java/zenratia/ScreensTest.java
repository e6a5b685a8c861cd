/*
 * Drives the menus, block palette, map, console, settings, exit and world view through
 * GameHarness. Each test checks both the screens' states and the game's effects. Shared helpers
 * look down at the block at BELOW, reach the hosted World, read the avatar's body position and
 * type console commands. Several tests check that an open screen disables MovementState and that
 * closing it enables MovementState again.
 */
package zenratia;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.app.state.AppState;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.fx.LightingState;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.Slider;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.World;
import com.simsilica.state.CameraState;

import java.util.List;

import org.junit.jupiter.api.Test;

import zenratia.client.GameSettingsState;
import zenratia.client.net.HostedGameState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.BlockTypeSelectionState;
import zenratia.client.view.HelpMenuState;
import zenratia.client.view.InGameMenuState;
import zenratia.client.view.MapViewState;
import zenratia.client.view.PlayerMenuState;

/**
 *  The screens and views, through GameSessionState as Main joins it.
 */
public class ScreensTest {

    /**
     * Center of the block just below y = 0 under x and z 16.5, which the avatar looks at after
     * lookDown.
     */
    static final Vec3d BELOW = new Vec3d(16.5, -0.5, 16.5);

    static World world( GameHarness game ) {
        return game.state(HostedGameState.class).getSystems().get(World.class);
    }

    static void lookDown( GameHarness game ) throws Exception {
        // Pitch pi/2 points the view straight down. The two frames let the look take effect.
        game.run(() -> game.state(MovementState.class).setPitch(Math.PI / 2));
        game.frames(2);
    }

    @Test
    public void keysOpenTheirScreensAndCloseThem() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            // Each row pairs a key with the screen state it toggles.
            Object[][] screens = { { KeyInput.KEY_ESCAPE, InGameMenuState.class }, { KeyInput.KEY_TAB, PlayerMenuState.class },
                                   { KeyInput.KEY_E, BlockTypeSelectionState.class }, { KeyInput.KEY_F1, HelpMenuState.class } };
            for( Object[] screen : screens ) {
                // The state is looked up before the press, with an unchecked cast from the row.
                AppState state = game.state((Class<? extends AppState>)screen[1]);
                game.press((Integer)screen[0]);
                assertTrue(state.isEnabled(), state.toString());
                assertFalse(game.state(MovementState.class).isEnabled());
                game.press((Integer)screen[0]);
                assertFalse(state.isEnabled(), state.toString());
                assertTrue(game.state(MovementState.class).isEnabled());
            }
            // Escape opens the in-game menu again for its Settings button. Opening settings must
            // close that menu.
            game.press(KeyInput.KEY_ESCAPE);
            game.click("Settings");
            assertTrue(game.state(GameSettingsState.class).isEnabled());
            assertFalse(game.state(InGameMenuState.class).isEnabled());
        }
    }

    @Test
    public void paletteSelectsRotatesAndPicks() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            int wedge = BlockTypeIndex.findType(new BlockName("stone", "wedge"));
            game.press(KeyInput.KEY_E);
            // The first selector holds names like "stone" and the second names like "wedge". The
            // two frames before the second is set let it follow the first.
            List<Selector> selectors = game.find(game.app.getGuiNode(), Selector.class);
            game.run(() -> selectors.get(0).setSelectedItem("stone"));
            game.frames(2);
            game.run(() -> selectors.get(1).setSelectedItem("wedge"));
            game.click("Select");
            assertEquals(wedge, game.server().getSelectedType());
            assertTrue(game.state(MovementState.class).isEnabled());

            // Each notch of 120 turns the selection one step, wedge to wedge + 1. Three more
            // notches reach wedge + 4, which wraps back to wedge.
            game.mouseMove(0, 0, 120);
            assertEquals(wedge + 1, game.server().getSelectedType());
            game.mouseMove(0, 0, 3 * 120);
            assertEquals(wedge, game.server().getSelectedType(), "four rotations wrap around");

            // The cell below is set to a rotated wedge. C, looking down, copies its type into the
            // selection.
            world(game).setWorldCell(BELOW, wedge + 2);
            lookDown(game);
            game.press(KeyInput.KEY_C);
            assertEquals(wedge + 2, game.server().getSelectedType());

            game.press(KeyInput.KEY_E);
            // Cancel closes the palette without changing the selection.
            game.click("Cancel");
            assertTrue(game.state(MovementState.class).isEnabled());
        }
    }

    @Test
    public void helpClosesWithItsButton() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            game.press(KeyInput.KEY_F1);
            game.click("Close");
            assertFalse(game.state(HelpMenuState.class).isEnabled());
            assertTrue(game.state(MovementState.class).isEnabled());
        }
    }

    @Test
    public void mapFollowsPositionAndFacing() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            Node map = game.state(MapViewState.class).getMap();
            Geometry terrain = game.find(map, Geometry.class).stream().filter(g -> g.getName().equals("map")).findFirst().get();
            Geometry marker = game.find(map, Geometry.class).stream().filter(g -> g.getName().equals("marker")).findFirst().get();
            // Index 1 of the texture coordinates is the first vertex's v, which must change once
            // the walk scrolls the map.
            float v = terrain.getMesh().getFloatBuffer(VertexBuffer.Type.TexCoord).get(1);
            // Angle index 2 is the turn about z, which the marker's parent takes from the facing.
            float[] angles = marker.getParent().getLocalRotation().toAngles(null);

            game.key(KeyInput.KEY_W, true);
            game.frames(30);
            game.key(KeyInput.KEY_W, false);
            // A 300-pixel horizontal move turns the view.
            game.mouseMove(300, 0, 0);

            assertNotEquals(v, terrain.getMesh().getFloatBuffer(VertexBuffer.Type.TexCoord).get(1));
            assertNotEquals(angles[2], marker.getParent().getLocalRotation().toAngles(null)[2]);
            game.press(KeyInput.KEY_TAB);
            // Tab opens the player menu, which must attach the map somewhere.
            assertTrue(map.getParent() != null, "the player book holds the map");
        }
    }

    @Test
    public void consoleRunsTheTapeCommands() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            Vec3d start = body(game).clone();
            float cameraZ = game.app.getCamera().getLocation().z;
            command(game, "record");
            // "record" contains an e, the palette key. The console must take the typed keys
            // instead.
            assertFalse(game.state(BlockTypeSelectionState.class).isEnabled(), "typing opens nothing else");
            game.key(KeyInput.KEY_W, true);
            game.frames(40);
            game.key(KeyInput.KEY_W, false);
            double walked = body(game).distance(start);
            float cameraWalked = game.app.getCamera().getLocation().z - cameraZ;
            command(game, "stop");
            // The client's tape alone moves the camera back while the body stays where it stopped
            game.run(() -> game.state(AvatarState.class).play());
            game.frames(2);
            // The camera must end within half the walked distance of where it started.
            assertEquals(cameraZ, game.app.getCamera().getLocation().z, cameraWalked / 2, "the tape places the camera");
            command(game, "stop");
            command(game, "play");
            // Playback has just begun: both are back near the start of the walk
            assertTrue(body(game).distance(start) < walked / 2, "the server plays the body back: " + body(game));
            assertEquals(cameraZ, game.app.getCamera().getLocation().z, cameraWalked / 2, "the camera plays back too");

            command(game, "help");
            // help prints one line per command as "name - description".
            assertTrue(game.texts().contains("record - Records the movement of the player."), game.texts().toString());
            assertTrue(game.texts().contains("play - Plays back previously recorded player movement."));
        }
    }

    static Vec3d body( GameHarness game ) {
        return game.ed().getComponent(game.avatar(), BodyPosition.class).getLastLocation();
    }

    static void command( GameHarness game, String line ) throws Exception {
        // The first Return opens the console and the second submits the typed line.
        game.press(KeyInput.KEY_RETURN);
        game.type(line);
        game.press(KeyInput.KEY_RETURN);
    }

    @Test
    public void settingsApplyLive() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            game.press(KeyInput.KEY_ESCAPE);
            game.click("Settings");
            List<Slider> sliders = game.find(game.app.getGuiNode(), Slider.class);
            // The first slider sets the field of view and the second the time of day.
            game.run(() -> sliders.get(0).getModel().setValue(90));
            game.run(() -> sliders.get(1).getModel().setValue(0.5));
            game.frames(3);
            assertEquals(90, game.state(CameraState.class).getFieldOfView());
            assertEquals(0.5f, game.state(LightingState.class).getTimeOfDay());
            // A time of day of 0.5 is halfway through 24 hours, shown as "12:00".
            assertEquals("12:00", game.hud("ToD"));
            game.click("Close");
            assertTrue(game.state(MovementState.class).isEnabled());
        }
    }

    @Test
    public void exitStopsTheGame() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            game.press(KeyInput.KEY_ESCAPE);
            // Clicks directly instead of through click(), whose frame wait could not finish once
            // the game stops.
            game.run(() -> game.find(game.app.getGuiNode(), Button.class).stream()
                               .filter(b -> b.getText().equals("Exit")).findFirst().get().click());
            // Polls up to 100 times, 20 ms apart, about two seconds in all.
            for( int i = 0; i < 100 && game.app.getContext().isCreated(); i++ ) {
                Thread.sleep(20);
            }
            assertFalse(game.app.getContext().isCreated());
        }
    }

    @Test
    public void worldViewRedrawsAfterAnEdit() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            // The node WorldViewState fills, found by its name.
            Node blocks = (Node)game.app.getRootNode().getChild("blocks");
            // A box face has 4 vertices, so a box with 6 faces adds 24.
            int before = blocks.getVertexCount();
            lookDown(game);
            // The first press and release removes BELOW and the second the block under it.
            for( int i = 0; i < 2; i++ ) {
                game.mouseButton(MouseInput.BUTTON_LEFT, true);
                game.mouseButton(MouseInput.BUTTON_LEFT, false);
            }
            assertEquals(0, world(game).getWorldCell(BELOW.add(0, -1, 0)));
            // Two blocks deep, the hole shows the sides of its four neighbours: four more boxes
            assertEquals(before + 4 * 24, blocks.getVertexCount());
        }
    }
}
