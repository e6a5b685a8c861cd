package zenratia;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;

/**
 *  Constants shared by the client and the server.
 */
public class GameConstants {

    /**
     *  The grid of leaf cells.  Views place things relative to the origin of
     *  the leaf cell they are in, keeping float coordinates small.
     */
    public static final Grid LEAF_GRID = new Grid(32);

    /**
     *  The grid that physics positions are saved on.
     */
    public static final Grid PHYSICS_GRID = new Grid(64);

    public static final Vec3d DEFAULT_GRAVITY = new Vec3d(0, -20, 0);
}
