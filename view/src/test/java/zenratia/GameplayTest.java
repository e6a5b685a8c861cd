/*
 * Checks the whole game end to end. Each test opens a GameHarness, drives it with input events or
 * calls on the update thread, then reads the entity data, world, camera or HUD texts. Tests cover
 * start-up in the hosted world, walking and running, block removal and wheel turns, and the debug
 * HUD.
 */
package zenratia;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.simsilica.es.EntityChange;
import com.simsilica.es.WatchedEntity;
import com.simsilica.input.MovementState;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.World;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import zenratia.client.net.HostedGameState;
import zenratia.client.view.GameSessionState;
import zenratia.es.ActivationInput;
import zenratia.es.MovementInput;

/**
 *  Starting and playing the game, through Main's states in a headless application.
 */
public class GameplayTest {

    @Test
    public void startsInTheHostedWorld() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            assertTrue(game.state(GameSessionState.class).isEnabled());
            assertTrue(game.state(MovementState.class).isEnabled(), "In Game");
            // The client's session and the hosted server must report the same avatar.
            assertEquals(game.avatar(), game.state(GameSessionState.class).getGameSession().getAvatar());
            String date = SystemInfo.getInstance().getBuildDate();
            // The build date must read like 2000-01-31, four digits, two, two. It is passed as the
            // message, so a failure shows it.
            assertTrue(date.matches("\\d{4}-\\d{2}-\\d{2}"), date);
            assertTrue(game.texts().stream().anyMatch(t -> t.startsWith("Engine Test Build v" + date + " ")));
        }
    }

    @Test
    public void walksAndSuperRuns() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            String pos = game.hud("Pos");
            float cameraZ = game.app.getCamera().getLocation().z;
            // Compared by identity: with no key change for 10 frames, the same component object
            // must still be set.
            MovementInput idle = game.ed().getComponent(game.avatar(), MovementInput.class);
            game.frames(10);
            assertSame(idle, game.ed().getComponent(game.avatar(), MovementInput.class), "nothing sent unchanged");

            game.key(KeyInput.KEY_W, true);
            game.frames(30);
            MovementInput walk = game.ed().getComponent(game.avatar(), MovementInput.class);
            // W moves forward along positive z in the starting facing.
            assertTrue(walk.getMove().z > 0);
            // key() already waits eight frames, so the component can be read right after.
            game.key(KeyInput.KEY_LCONTROL, true);
            MovementInput superRun = game.ed().getComponent(game.avatar(), MovementInput.class);
            // Holding control makes the forward move four times the walk, e.g. 1.0 becomes 4.0.
            assertEquals(walk.getMove().z * 4, superRun.getMove().z, 0.001);
            game.key(KeyInput.KEY_LCONTROL, false);
            game.key(KeyInput.KEY_W, false);

            assertNotEquals(pos, game.hud("Pos"));
            // The camera must have moved more than one unit along z.
            assertTrue(game.app.getCamera().getLocation().z > cameraZ + 1, "the camera follows the body");
        }
    }

    @Test
    public void activationRemovesTheBlockAndSendsWheelTurns() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            World world = game.state(HostedGameState.class).getSystems().get(World.class);
            // Center of the block just below y = 0 at x and z 16.5. Its value is kept to check the
            // block one deeper later.
            Vec3d below = new Vec3d(16.5, -0.5, 16.5);
            int dirt = world.getWorldCell(below);
            // Pitch pi/2 looks straight down, so activation hits the block below.
            game.run(() -> game.state(MovementState.class).setPitch(Math.PI / 2));
            game.frames(2);

            game.mouseButton(MouseInput.BUTTON_LEFT, true);
            assertTrue(game.ed().getComponent(game.avatar(), ActivationInput.class).isPrimary());
            // Removal leaves 0 in the cell.
            assertEquals(0, world.getWorldCell(below));
            game.mouseButton(MouseInput.BUTTON_LEFT, false);
            assertEquals(dirt, world.getWorldCell(below.add(0, -1, 0)));

            // watchEntity is made on the update thread. It collects changes only from then on, so
            // the wheel turn's ActivationInput is what it sees.
            WatchedEntity watched = game.call(() -> game.ed().watchEntity(game.avatar(), ActivationInput.class));
            game.mouseMove(0, 0, 120);
            Set<EntityChange> changes = new HashSet<>();
            game.run(() -> watched.applyChanges(changes));
            // One notch, 120, reaches the component as a primary delta of 1.
            assertTrue(changes.stream().anyMatch(c -> ((ActivationInput)c.getComponent()).getPrimaryDelta() == 1));
        }
    }

    @Test
    public void hudShowsPositionTimeAndJobCounts() throws Exception {
        try( GameHarness game = new GameHarness() ) {
            // Start position, e.g. "16.0, 2.4, 16.0", with one decimal for each value.
            assertTrue(game.hud("Pos").matches("16\\.0, 2\\.\\d, 16\\.0"), game.hud("Pos"));
            assertEquals("Vec3i[0, 0, 0]", game.hud("Tile"));
            assertEquals("07:55", game.hud("ToD"));
            game.key(KeyInput.KEY_W, true);
            game.frames(20);
            assertTrue(Double.parseDouble(game.hud("Vel")) > 1, game.hud("Vel"));

            // The job state is looked up by its id, "regularWorkers".
            JobState regular = game.app.getStateManager().getState("regularWorkers", JobState.class);
            CountDownLatch working = new CountDownLatch(1);
            // The worker waits on the latch, so the job stays active while the HUD is read.
            // countDown at the end frees it.
            game.run(() -> regular.execute(new Job() {
                public void runOnWorker() {
                    try {
                        working.await();
                    } catch( InterruptedException e ) {
                        throw new RuntimeException(e);
                    }
                }

                public double runOnUpdate() {
                    return 1;
                }
            }));
            game.frames(5);
            assertEquals("Queued:0 Active:1", game.hud("Regular"));
            working.countDown();
        }
    }
}
