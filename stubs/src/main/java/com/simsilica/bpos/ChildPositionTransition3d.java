// Stand-in for the com.simsilica.bpos body position library, which no registry serves.
package com.simsilica.bpos;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

/**
 *  A frame of a body's motion, ending at the given time and pose.
 */
public class ChildPositionTransition3d extends PositionTransition3d {

    public ChildPositionTransition3d( long endTime, Vec3d endPos, Quatd endRot, boolean visible ) {
        super(endTime, endPos, endRot, visible);
    }
}
