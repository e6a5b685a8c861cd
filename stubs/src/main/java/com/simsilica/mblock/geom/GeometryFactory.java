// Stand-in for the com.simsilica.mblock geometry factory, which no registry serves.
// Plain: a unit box per drawn cell with its base's material, batched per material.
package com.simsilica.mblock.geom;

import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;

import java.util.Map;

import jme3tools.optimize.GeometryBatchFactory;

public class GeometryFactory {

    private final Map<String, Material> materials;
    private final Box box = new Box(0.5f, 0.5f, 0.5f);

    /**
     *  The stand-in draws every shape as a plain box, so it has no use for
     *  smoothed lighting.
     */
    public GeometryFactory( boolean smoothLighting, Map<String, Material> materials ) {
        this.materials = materials;
    }

    /**
     *  Clears the target and fills it with a box for each cell that has a
     *  side mask set or an empty neighbour within the array.  Cell (x, y, z)
     *  spans x to x + 1 and so on.  The stand-in ignores the lights.
     */
    public Node generateBlocks( Node target, CellArray cells, CellArray lights, boolean transparent ) {
        target.detachAllChildren();
        // Batched apart from the target, whose transform batching would bake in
        Node boxes = new Node();
        for( int y = 0; y < cells.getSizeY(); y++ ) {
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int x = 0; x < cells.getSizeX(); x++ ) {
                    int value = cells.getCell(x, y, z);
                    BlockType type = BlockTypeIndex.get(MaskUtils.getType(value));
                    if( type == null || (MaskUtils.getSideMask(value) == 0 && !isExposed(cells, x, y, z)) ) {
                        continue;
                    }
                    Geometry geom = new Geometry("block", box);
                    geom.setMaterial(materials.get(type.getName().getBase()));
                    geom.setLocalTranslation(x + 0.5f, y + 0.5f, z + 0.5f);
                    boxes.attachChild(geom);
                }
            }
        }
        GeometryBatchFactory.optimize(boxes);
        for( Spatial batch : boxes.getChildren().toArray(new Spatial[0]) ) {
            target.attachChild(batch);
        }
        return target;
    }

    private static boolean isExposed( CellArray cells, int x, int y, int z ) {
        return isEmpty(cells, x - 1, y, z) || isEmpty(cells, x + 1, y, z)
            || isEmpty(cells, x, y - 1, z) || isEmpty(cells, x, y + 1, z)
            || isEmpty(cells, x, y, z - 1) || isEmpty(cells, x, y, z + 1);
    }

    /**
     *  Cells outside the array count as filled.
     */
    private static boolean isEmpty( CellArray cells, int x, int y, int z ) {
        if( x < 0 || y < 0 || z < 0 || x >= cells.getSizeX() || y >= cells.getSizeY() || z >= cells.getSizeZ() ) {
            return false;
        }
        return MaskUtils.getType(cells.getCell(x, y, z)) == 0;
    }
}
