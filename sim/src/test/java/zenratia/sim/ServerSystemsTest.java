/*
 * Runs the full set of server systems through SimHarness at 60 steps a second and checks how they
 * work together. It covers walking and jumping on the ground, recording and replaying a path
 * through session commands, an error from "play" reaching the shell, activation firing only on
 * button edges, and shell dispatch with help. Inputs go in only through the session, as a client's
 * would. Results are read from the avatar's body, the world cells or the shell lines.
 */
package zenratia.sim;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zenratia.es.ActivationInput;
import zenratia.es.MovementInput;
import zenratia.shell.AbstractShellCommand;
import zenratia.shell.CommandShell;

/**
 *  The server's systems as the hosted game joins them.
 */
public class ServerSystemsTest {

    /**
     * A quarter turn about y, so a forward move along +z ends up along +x.
     */
    static final Quatd FACING_X = new Quatd().fromAngles(0, Math.PI / 2, 0);
    /**
     * A quarter turn about x, which points forward straight down at the cell BELOW.
     */
    static final Quatd FACING_DOWN = new Quatd().fromAngles(Math.PI / 2, 0, 0);
    /**
     * The ground cell just under the surface the avatar rests on.
     */
    static final Vec3d BELOW = new Vec3d(16.5, -0.5, 16.5);

    static MovementInput walk( double forward, Quatd facing, int flags ) {
        return new MovementInput(new Vec3d(0, 0, forward), facing, (byte)flags);
    }

    @Test
    public void movementWalksAlongFacingAndJumpsOnce() {
        SimHarness sim = new SimHarness();
        sim.step(30);
        Vec3d start = sim.body().position.clone();
        // 30 settling steps bring the body to rest on the ground at y 0.8.
        assertEquals(0.8, start.y, 0.05, "resting on the ground");

        sim.session.setMovementInput(walk(4.5, FACING_X, 0));
        sim.step(60);
        Vec3d moved = sim.body().position.subtract(start);
        assertTrue(moved.x > 3, "walked along +x: " + moved);
        assertEquals(0, moved.z, 0.01);
        assertEquals(0, moved.y, 0.05);

        sim.session.setMovementInput(walk(0, FACING_X, 0x01));
        double top = 0;
        for( int i = 0; i < 30; i++ ) {
            sim.step(1);
            top = Math.max(top, sim.body().position.y);
        }
        assertTrue(top > 2.5, "left the ground: " + top);
        sim.session.setMovementInput(walk(0, FACING_X, 0));
        sim.step(60);
        assertEquals(0.8, sim.body().position.y, 0.05, "landed again");
    }

    @Test
    public void pathTapeRecordsStopsAndPlaysBack() {
        SimHarness sim = new SimHarness();
        sim.step(30);
        Vec3d start = sim.body().position.clone();
        assertNull(sim.session.executeCommand("record", null));
        sim.session.setMovementInput(walk(4.5, FACING_X, 0));
        // Stop is called right after these 31 steps, so the duration is checked against 30 steps
        // within one step of slack.
        sim.step(31);
        sim.session.setMovementInput(walk(0, FACING_X, 0));
        Vec3d end = sim.body().position.clone();
        assertEquals(30 * SimHarness.STEP, (long)(Long)sim.session.executeCommand("stop", null), SimHarness.STEP);

        sim.session.executeCommand("play", null);
        sim.step(1);
        // After one step of playback the body is back at the recorded start.
        assertTrue(sim.body().position.distance(start) < 0.1, "back at the start: " + sim.body().position);
        sim.step(15);
        double x = sim.body().position.x;
        assertTrue(x > start.x + 0.5 && x < end.x - 0.5, "on the way: " + x);
        sim.step(20);
        assertTrue(sim.body().position.distance(end) < 0.2, "at the end: " + sim.body().position);

        // Playback has ended by itself: the body walks freely again
        sim.session.setMovementInput(walk(-4.5, FACING_X, 0));
        sim.step(30);
        assertTrue(sim.body().position.x < end.x - 1);
    }

    @Test
    public void playWithoutRecordingReportsToTheShellAndGoesOn() {
        SimHarness sim = new SimHarness();
        assertNull(sim.session.executeCommand("play", null));
        // Exactly one line reaches the shell: the recorder's error, reported by executeCommand's
        // catch.
        assertEquals(1, sim.shellLines.size());
        assertTrue(sim.shellLines.get(0).contains("No recorded buffer"), sim.shellLines.get(0));

        sim.session.setMovementInput(walk(4.5, FACING_X, 0));
        double x = sim.body().position.x;
        sim.step(10);
        assertTrue(sim.body().position.x > x);
    }

    @Test
    public void activationRunsScriptsOnPressEdgesOnly() {
        List<String> calls = new ArrayList<>();
        // The subclass logs each activatePrimary call and still runs the normal script, so both
        // the calls and their effect on the world can be checked.
        SimHarness sim = new SimHarness(new ActivationSystem() {
            @Override
            protected void activatePrimary( Activator activator, boolean activate ) {
                calls.add("primary:" + activate);
                super.activatePrimary(activator, activate);
            }
        });
        sim.session.setMovementInput(walk(0, FACING_DOWN, 0));
        sim.step(30);
        // Keeps the ground's block type so later checks can tell whether the cell under BELOW was
        // touched.
        int dirt = sim.world.getWorldCell(BELOW);

        sim.session.setActivationInput(new ActivationInput((byte)0x1, 0, 0));
        sim.step(1);
        // The press removes the picked cell, leaving 0.
        assertEquals(0, sim.world.getWorldCell(BELOW), "the picked block is removed");

        // Held: nothing repeats, so the block under the removed one stays
        sim.session.setActivationInput(new ActivationInput((byte)0x1, 0, 0));
        sim.step(1);
        assertEquals(dirt, sim.world.getWorldCell(BELOW.add(0, -1, 0)));

        // No script for the secondary button: nothing happens
        sim.session.setActivationInput(new ActivationInput((byte)0x5, 0, 0));
        sim.step(1);
        assertEquals(dirt, sim.world.getWorldCell(BELOW.add(0, -1, 0)));

        // Alt places the selected type against the face that the ray hits
        sim.session.executeCommand("selectType", null, 3);
        // This releases primary, which logs the first primary:false. Type 3 then fills the emptied
        // cell at BELOW.
        sim.session.setActivationInput(new ActivationInput((byte)0x2, 0, 0));
        sim.step(1);
        assertEquals(3, sim.world.getWorldCell(BELOW));

        sim.session.setActivationInput(new ActivationInput((byte)0x1, 0, 0));
        sim.step(1);
        // Removing the avatar while primary is held still reports a release, the last
        // primary:false.
        sim.ed.removeEntity(sim.avatar());
        sim.step(1);
        assertEquals(List.of("primary:true", "primary:false", "primary:true", "primary:false"), calls);
    }

    @Test
    public void shellRunsCommandsAndHelp() {
        SimHarness sim = new SimHarness();
        CommandShell shell = sim.shells.getShell(sim.avatar());
        shell.addCommand("echo", new AbstractShellCommand("Prints its arguments.") {
            @Override
            public Object execute( CommandShell shell, String args ) {
                return "echo:" + args;
            }
        });
        // The double space checks that the arguments keep their inner spacing.
        shell.execute("echo one  two");
        shell.execute("nosuch 1");
        shell.execute("help");
        // Help prints the commands in sorted order, after the two earlier outputs.
        assertEquals(List.of("echo:one  two",
                             "Unknown command:nosuch  (try 'help')",
                             "echo - Prints its arguments.",
                             "help - Lists the commands."), sim.shellLines);
    }
}
