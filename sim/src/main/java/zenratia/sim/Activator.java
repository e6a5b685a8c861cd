package zenratia.sim;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;

import java.util.Iterator;

/**
 *  The entity that activates something, as the activation scripts see it
 *  (bound as 'actor').
 */
public interface Activator {

    public EntityId getId();

    public Vec3d getEyePos();

    public Vec3d getPos();

    public Vec3d getLookDir();

    public Vec3d getDir();

    public Quatd getLookOrientation();

    public Quatd getOrientation();

    /**
     *  Returns the solid blocks along the look direction, nearest first.
     */
    public Iterator<BlockIterator.Intersection> pick();

    public <T extends EntityComponent> T getAt( Class<T> type );
}
