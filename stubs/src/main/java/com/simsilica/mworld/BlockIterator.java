// Stand-in for the com.simsilica.mworld block iterator, which no registry serves.
// Walks a ray through the world cell by cell (3D DDA) and yields each solid cell it enters.
package com.simsilica.mworld;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.IntPredicate;

public class BlockIterator implements Iterator<BlockIterator.Intersection> {

    private final World world;
    private final IntPredicate solid;
    private final double maxDistance;
    private final int[] cell = new int[3];
    private final int[] step = new int[3];
    private final double[] tMax = new double[3];
    private final double[] tDelta = new double[3];
    private Intersection next;

    public BlockIterator( World world, Rayd ray, double maxDistance, IntPredicate solid ) {
        this.world = world;
        this.solid = solid;
        this.maxDistance = maxDistance;
        Vec3d origin = ray.getOrigin();
        Vec3d dir = ray.getDirection();
        double[] o = { origin.x, origin.y, origin.z };
        double[] d = { dir.x, dir.y, dir.z };
        for( int i = 0; i < 3; i++ ) {
            cell[i] = (int)Math.floor(o[i]);
            step[i] = d[i] > 0 ? 1 : (d[i] < 0 ? -1 : 0);
            double boundary = d[i] > 0 ? cell[i] + 1 : cell[i];
            tMax[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (boundary - o[i]) / d[i];
            tDelta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[i]);
        }
        this.next = findNext();
    }

    private Intersection findNext() {
        while( true ) {
            int axis = 0;
            for( int i = 1; i < 3; i++ ) {
                if( tMax[i] < tMax[axis] ) {
                    axis = i;
                }
            }
            if( tMax[axis] > maxDistance ) {
                return null;
            }
            cell[axis] += step[axis];
            tMax[axis] += tDelta[axis];
            int type = world.getWorldCell(new Vec3d(cell[0] + 0.5, cell[1] + 0.5, cell[2] + 0.5));
            if( solid.test(type) ) {
                Vec3i normal = new Vec3i();
                normal.set(axis, -step[axis]);
                return new Intersection(type, new Vec3i(cell[0], cell[1], cell[2]), normal);
            }
        }
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Intersection next() {
        if( next == null ) {
            throw new NoSuchElementException();
        }
        Intersection result = next;
        next = findNext();
        return result;
    }

    public static class Intersection {
        private final int type;
        private final Vec3i block;
        private final Vec3i normal;

        public Intersection( int type, Vec3i block, Vec3i normal ) {
            this.type = type;
            this.block = block;
            this.normal = normal;
        }

        public int getType() {
            return type;
        }

        public Vec3i getBlock() {
            return block;
        }

        /**
         *  The normal of the face the ray entered through.
         */
        public Vec3i getNormal() {
            return normal;
        }

        @Override
        public String toString() {
            return "Intersection[type=" + type + ", block=" + block + ", normal=" + normal + "]";
        }
    }
}
