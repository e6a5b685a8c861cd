/*
 * Rebuilds a block mesh around the avatar when it enters another leaf cell or the world's version
 * changes. initialize takes the world from GameSessionState and a position reference from
 * AvatarState. update samples world cells into a cube array and hands it to the session's geometry
 * factory, which fills the blocks node. onEnable and onDisable attach and detach that node, and
 * the cached cell and version are kept while it is detached.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Node;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.GridCell;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.World;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Draws the blocks around the avatar: its leaf cell and half a cell
 *  around it.  Like the camera, the blocks are placed relative to the
 *  leaf cell's origin in x and z.
 */
public class WorldViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldViewState.class);

    /**
     * The cell is 32 blocks across and MARGIN is added on each side, so SIZE is 32 + 2 * 16 = 64
     * per axis.
     */
    private static final int MARGIN = 16;
    private static final int SIZE = 32 + 2 * MARGIN;

    private World world;
    private VersionedReference<Vec3d> posRef;
    private Node blocks = new Node("blocks");
    /**
     * Null until the first update, so current.equals(cell) is false then and the first draw always
     * happens.
     */
    private GridCell cell;
    private long worldVersion = -1;

    @Override
    protected void initialize( Application app ) {
        world = getState(GameSessionState.class, true).getWorld();
        posRef = getState(AvatarState.class, true).createPositionReference();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(blocks);
    }

    @Override
    protected void onDisable() {
        blocks.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // update() must come before get() for the newest position to be read.
        posRef.update();
        GridCell current = GameConstants.LEAF_GRID.getContainingCell(posRef.get());
        if( current.equals(cell) && world.getVersion() == worldVersion ) {
            return;
        }
        cell = current;
        worldVersion = world.getVersion();

        Vec3i origin = cell.getWorldOrigin();
        // The array starts MARGIN blocks below the origin on every axis, e.g. origin (32, 0, 64)
        // gives corner (16, -16, 48).
        Vec3i corner = origin.subtract(MARGIN, MARGIN, MARGIN);
        CellArray cells = new CellArray(SIZE, SIZE, SIZE);
        Vec3d pos = new Vec3d();
        for( int y = 0; y < SIZE; y++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                for( int x = 0; x < SIZE; x++ ) {
                    // Adding 0.5 samples each block at its center, e.g. x = 0 reads corner.x +
                    // 0.5.
                    pos.set(corner.x + x + 0.5, corner.y + y + 0.5, corner.z + z + 0.5);
                    cells.setCell(x, y, z, world.getWorldCell(pos));
                }
            }
        }
        getState(GameSessionState.class).getGeometryFactory().generateBlocks(blocks, cells, null, false);
        // In x and z the mesh is placed relative to the cell origin, so only -MARGIN remains. y
        // keeps the world height of corner, i.e. origin.y - 16.
        blocks.setLocalTranslation(-MARGIN, corner.y, -MARGIN);
        log.info("Drew cell:" + cell + " world version:" + worldVersion);
    }
}
