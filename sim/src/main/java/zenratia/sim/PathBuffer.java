package zenratia.sim;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

import java.util.ArrayList;
import java.util.List;

/**
 *  A recorded path: one frame per added pose, each a transition from the
 *  previous one.  Times are relative to the first frame, so playback
 *  starts at 0.
 */
public class PathBuffer {

    private List<PositionTransition3d> frames = new ArrayList<>();
    private long startTime;
    private PositionTransition3d last;

    public void addFrame( long time, Vec3d pos, Quatd rot ) {
        if( last == null ) {
            startTime = time;
        }
        PositionTransition3d frame = new PositionTransition3d(time - startTime, pos.clone(), rot.clone(), true);
        if( last != null ) {
            frame.setPreviousTransition(last);
        }
        frames.add(frame);
        last = frame;
    }

    public List<PositionTransition3d> getFrames() {
        return frames;
    }

    public long getDuration() {
        return last == null ? 0 : last.getEndTime();
    }
}
