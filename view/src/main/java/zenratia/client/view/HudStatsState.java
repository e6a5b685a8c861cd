/*
 * Feeds the debug HUD with live readouts of the avatar's position, tile and smoothed speed, the
 * in-game time of day, and the queued and active counts of three job pools. While enabled, it also
 * shows a yellow build banner. initialize registers the HUD values and the versioned references
 * they read from. update then polls those references each frame and rewrites a HUD value only when
 * its source changed, or, for speed, when the change passes a small threshold.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Node;
import com.simsilica.fx.LightingState;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;
import com.simsilica.state.DebugHudState;
import com.simsilica.thread.JobState;

import zenratia.SystemInfo;
import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HudStatsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HudStatsState.class);

    private VersionedHolder<String> posText;
    private VersionedHolder<String> tileText;
    private VersionedHolder<String> velText;
    private VersionedHolder<String> timeOfDayText;

    /**
     * Position from the previous frame; it starts at the origin, so the first frame's distance is
     * measured from there.
     */
    private Vec3d lastPos = new Vec3d();

    private VersionedReference<Vec3d> posRef;
    private JobsTracker regularJobs;
    private JobsTracker priorityJobs;
    private JobsTracker backgroundJobs;

    private double lastAverageVelocity;
    private double averageVelocity;
    /**
     * Weight of the old average in the running speed average; each frame the new sample counts as
     * one part in samples + 1.
     */
    private int samples = 10;

    private LightingState lighting;
    /**
     * Negative infinity never equals a real time of day, so the first update always writes the ToD
     * value.
     */
    private double lastTimeOfDay = Double.NEGATIVE_INFINITY;

    private Label tempHeader;

    public HudStatsState() {
    }

    @Override
    protected void initialize( Application app ) {

        posText = getState(DebugHudState.class)
                .createDebugValue("Pos", DebugHudState.Location.Right);
        tileText = getState(DebugHudState.class)
                .createDebugValue("Tile", DebugHudState.Location.Right);
        velText = getState(DebugHudState.class)
                .createDebugValue("Vel", DebugHudState.Location.Right);
        timeOfDayText = getState(DebugHudState.class)
                .createDebugValue("ToD", DebugHudState.Location.Right);

        posRef = getState(AvatarState.class)
                .createPositionReference();

        regularJobs = new JobsTracker("Regular", "regularWorkers");
        priorityJobs = new JobsTracker("High", "priorityWorkers");
        backgroundJobs = new JobsTracker("Low", "backgroundWorkers");

        lighting = getState(LightingState.class, true);

        // Sets the debug HUD's enabled flag to match this state's flag at initialization time.
        getState(DebugHudState.class).setEnabled(isEnabled());

        String buildDate = SystemInfo.getInstance().getBuildDate();
        tempHeader = new Label("Engine Test Build v" + buildDate + " - Graphics do not represent final quality.  <Press F1 for help>");
        tempHeader.setColor(ColorRGBA.Yellow);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {

        // Attach it to the GUI root
        Node gui = getState(GuiState.class, true).getGuiRoot();
        gui.attachChild(tempHeader);

        // Center it horizontally and move it up
        log.info("screenSize:" + getState(GuiState.class, true).getGuiSize());
        getState(GuiState.class).center(tempHeader);
        // The y is overwritten with a fixed 900 after centering, so only the horizontal centering
        // is kept.
        tempHeader.getLocalTranslation().y = 900;
        // Writing into the vector from getLocalTranslation changes it in place without flagging
        // the transform as changed; passing it back through setLocalTranslation makes the scene
        // graph pick up the new y.
        tempHeader.setLocalTranslation(tempHeader.getLocalTranslation());
    }

    @Override
    protected void onDisable() {
        tempHeader.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // Position and tile text are reformatted only when the avatar's position reference reports
        // a new version.
        if( posRef.update() ) {
            Vec3d pos = posRef.get();
            posText.updateObject(String.format("%.1f, %.1f, %.1f", pos.x, pos.y, pos.z));

            TileId tileId = TileId.fromWorld(pos);
            tileText.updateObject(String.valueOf(tileId.getWorld(null)));
        }

        // Speed is computed every frame whether or not the position changed, so a standing avatar
        // feeds zeros into the average and lets it fall.
        double dist = posRef.get().distanceSq(lastPos);
        lastPos.set(posRef.get());
        double vel = 0;
        if( dist > 0 ) {
            vel = Math.sqrt(dist) / tpf;
        }
        // With samples at 10, an average of 0 and a frame speed of 11 give (0*10 + 11)/11 = 1.0.
        averageVelocity = (averageVelocity * samples + vel) / (samples + 1);
        // Changes of 0.001 or less are ignored, so the HUD string is not rebuilt for tiny drift.
        if( Math.abs(lastAverageVelocity - averageVelocity) > 0.001 ) {
            velText.updateObject(String.format("%.02f", averageVelocity));
            lastAverageVelocity = averageVelocity;
        }

        regularJobs.update();
        priorityJobs.update();
        backgroundJobs.update();

        // The 0.5 is added before formatting: a lighting time of 0.25 becomes 0.75, which
        // timeToString turns into 540 minutes, shown as 09:00.
        double timeOfDay = lighting.getTimeOfDay() + 0.5;
        if( timeOfDay != lastTimeOfDay ) {
            lastTimeOfDay = timeOfDay;
            timeOfDayText.updateObject(timeToString(timeOfDay));
        }
    }

    public static String timeToString( double time ) {
        // Maps the value onto minutes over a 12-hour span: 0.5 gives 360 minutes and prints 06:00,
        // and 1.75 gives 1260 minutes and prints 21:00.
        int minutes = (int)(time * 12.0 * 60);
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    private class JobsTracker {
        VersionedHolder<String> jobsText;
        VersionedReference<Integer> queuedRef;
        VersionedReference<Integer> activeRef;

        public JobsTracker( String name, String poolId ) {
            jobsText = getState(DebugHudState.class)
                    .createDebugValue(name, DebugHudState.Location.Right);
            // Looks up the JobState attached under the given id, so each tracker reads its own
            // worker pool.
            JobState jobs = getState(poolId, JobState.class);
            queuedRef = jobs.createQueuedCountReference();
            activeRef = jobs.createActiveCountReference();
        }

        public void update() {

            // Whenever a reference reports a change, both counts are printed from their current
            // values.
            if( queuedRef.update() || activeRef.update() ) {
                jobsText.updateObject("Queued:" + queuedRef.get() + " Active:" + activeRef.get());
            }
        }
    }
}
