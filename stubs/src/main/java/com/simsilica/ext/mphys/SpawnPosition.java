// Stand-in for the com.simsilica.ext.mphys entity physics extension, which no registry serves.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  Where a body starts.  Copies the values it is given.
 */
public class SpawnPosition implements EntityComponent {

    private final Grid grid;
    private final Vec3d location;
    private final Quatd orientation;

    public SpawnPosition( Grid grid, Vec3d location, Quatd orientation ) {
        this.grid = grid;
        this.location = location.clone();
        this.orientation = orientation.clone();
    }

    public Vec3d getLocation() {
        return location;
    }

    public Quatd getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "SpawnPosition[" + grid + ", " + location + ", " + orientation + "]";
    }
}
