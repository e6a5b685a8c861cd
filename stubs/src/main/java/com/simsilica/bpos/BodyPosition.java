// Stand-in for the com.simsilica.bpos body position library, which no registry serves.
// The recent frames of a body's motion, added by the physics stand-in and read by the views.
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.TransitionBuffer;

public class BodyPosition implements EntityComponent {

    private TransitionBuffer<ChildPositionTransition3d> frames;
    private ChildPositionTransition3d last;

    /**
     *  Sets up a history of the given number of frames.  Only the first call
     *  counts: later calls keep the frames.
     */
    public void initialize( EntityId id, int history ) {
        if( frames == null ) {
            frames = new TransitionBuffer<>(history);
        }
    }

    public void addFrame( long time, Vec3d pos, Quatd rot, boolean visible ) {
        ChildPositionTransition3d frame = new ChildPositionTransition3d(time, pos.clone(), rot.clone(), visible);
        if( last != null ) {
            frame.setPreviousTransition(last);
        }
        frames.addTransition(frame);
        last = frame;
    }

    /**
     *  Returns the frame holding the time, the first frame before it or the
     *  last frame after it, or null when there are no frames yet.
     */
    public ChildPositionTransition3d getFrame( long time ) {
        return frames == null ? null : frames.getTransition(time, true);
    }

    public Vec3d getLastLocation() {
        return last == null ? null : last.getEndPosition();
    }

    public Quatd getLastOrientation() {
        return last == null ? null : last.getEndRotation();
    }

    @Override
    public String toString() {
        return "BodyPosition[" + getLastLocation() + "]";
    }
}
