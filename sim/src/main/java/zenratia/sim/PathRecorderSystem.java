package zenratia.sim;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.trans.PositionTransition3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.DynArray;
import com.simsilica.mphys.RigidBody;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Records the position and orientation of rigid bodies over time
 *  and plays the recorded paths back.
 */
public class PathRecorderSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(PathRecorderSystem.class);

    private MovementSystem movementSystem;

    private Map<EntityId,TapeTask> taskIndex = new HashMap<EntityId,TapeTask>();
    private Map<EntityId,PathBuffer> bufferIndex = new HashMap<EntityId,PathBuffer>();
    private DynArray<TapeTask> tasks = new DynArray<TapeTask>(TapeTask.class);

    public PathRecorderSystem() {
    }

    /**
     *  Starts recording of a rigid body position and orientaion over
     *  time.
     */
    public void record( EntityId id ) {
        log.info("record(" + id + ")");
        RigidBody<EntityId,MBlockShape> body = movementSystem.getBody(id);
        if( body == null ) {
            throw new IllegalArgumentException("No rigid body found for:" + id);
        }

        // Clean up any existing recording or playback task.
        TapeTask existing = taskIndex.remove(id);
        if( existing != null ) {
            tasks.remove(existing);
        }

        // Set up a new recording.  The buffer will be saved off
        // so it can be played back later by another task.
        PathBuffer buffer = new PathBuffer();
        RecordTask task = new RecordTask(body, buffer);
        taskIndex.put(id, task);
        bufferIndex.put(id, buffer);
        tasks.add(task);
    }

    /**
     *  Starts playback of a previously recorded path of the specified
     *  rigid body id.
     */
    public void play( EntityId id ) {
        log.info("play(" + id + ")");
        RigidBody<EntityId,MBlockShape> body = movementSystem.getBody(id);
        if( body == null ) {
            throw new IllegalArgumentException("No rigid body found for:" + id);
        }

        TapeTask existing = taskIndex.remove(id);
        if( existing != null ) {
            tasks.remove(existing);
        }

        // There should be a buffer from a previous recording.
        PathBuffer buffer = bufferIndex.get(id);
        if( buffer == null ) {
            throw new IllegalArgumentException("No recorded buffer for:" + id);
        }

        // Set up a new playback task for the recorded buffer.
        PlayTask task = new PlayTask(body, buffer);
        taskIndex.put(id, task);
        bufferIndex.put(id, buffer);
        tasks.add(task);
    }

    /**
     *  Stops any recording or playback in progress for the specified
     *  rigid body id.
     */
    public long stop( EntityId id ) {
        log.info("stop(" + id + ")");

        TapeTask task = taskIndex.remove(id);
        if( task == null ) {
            // -1 means nothing is recording or playing for this id.
            return -1;
        }
        tasks.remove(task);
        return task.getDuration();
    }

    @Override
    protected void initialize() {
        movementSystem = getSystem(MovementSystem.class, true);
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void update( SimTime time ) {
        long frameTime = time.getTime();

        for( TapeTask task : tasks.getArray() ) {
            if( !task.update(frameTime) ) {
                log.info("Finished:" + task);
                tasks.remove(task);
                taskIndex.values().remove(task);
            }
        }
    }

    /**
     *  A rigid body recording or playback task that is updated
     *  every frame.
     */
    private interface TapeTask {
        public boolean update( long time );
        public long getDuration();
    }

    private class RecordTask implements TapeTask {
        PathBuffer buffer;
        RigidBody<EntityId,MBlockShape> body;

        public RecordTask( RigidBody<EntityId,MBlockShape> body, PathBuffer buffer ) {
            this.body = body;
            this.buffer = buffer;
        }

        @Override
        public long getDuration() {
            return buffer.getDuration();
        }

        @Override
        public boolean update( long time ) {
            // Just add a frame of the body position each time.
            buffer.addFrame(time, body.position, body.orientation);
            // Recording never ends by itself. It runs until stop(), record() or play() replaces
            // it.
            return true;
        }
    }

    private class PlayTask implements TapeTask {
        PathBuffer buffer;
        RigidBody<EntityId,MBlockShape> body;

        private List<PositionTransition3d> frames = new ArrayList<PositionTransition3d>();

        private PositionTransition3d currentFrame;
        private Long startTime = null;
        private long currentTime;
        private int currentIndex;

        public PlayTask( RigidBody<EntityId,MBlockShape> body, PathBuffer buffer ) {
            this.body = body;
            this.buffer = buffer;
            this.frames = buffer.getFrames();
            this.currentTime = 0L;
            this.currentIndex = 0;
            // An empty recording makes get(0) throw here, so play() needs at least one recorded
            // frame.
            this.currentFrame = frames.get(currentIndex);
        }

        @Override
        public long getDuration() {
            // currentTime is already relative to startTime
            return startTime == null ? -1 : currentTime;
        }

        @Override
        public boolean update( long time ) {
            if( !advance(time) ) {
                return false;
            }

            // Set the force etc.
            body.position.set(currentFrame.getPosition(currentTime, true));
            body.orientation.set(currentFrame.getRotation(currentTime, true));
            body.getForces().set(0, 0, 0);
            body.wakeUp(true);

            return true;
        }

        protected boolean advance( long time ) {
            // If we haven't started yet then use the
            // current time for a the new start
            if( startTime == null ) {
                // The start time is taken from the first update, not from play(), so the playback
                // timeline is 0 on the first played frame.
                startTime = time;
                time = 0;
            } else {
                // Shift to our own timeline
                time -= startTime;
            }

            // See if we are within the current frame.
            // Typically we won't advance very far as this
            // is just a quick first step.
            if( currentFrame.containsTime(time) ) {
                // Still on current frame
                currentTime = time;
                return true;
            }

            // Look for the right frame, starting at the current index
            while( currentIndex < frames.size() ) {
                currentFrame = frames.get(currentIndex);
                if( currentFrame.containsTime(time) ) {
                    currentTime = time;
                    return true;
                }
                currentIndex++;
            }

            // Nothing found, presumably we are done.
            return false;
        }
    }

}
