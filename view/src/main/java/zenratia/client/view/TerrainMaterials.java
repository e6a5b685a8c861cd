/*
 * Hands the terrain views factories for flat-colored, opaque materials. Each public method picks a
 * color and passes it to unshaded, whose supplier builds a new Unshaded material on every get, so
 * no two callers share one material.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;

import java.util.function.Supplier;

/**
 *  The materials that the terrain views draw with.
 */
public class TerrainMaterials {

    public static Supplier<Material> terrainMaterial( Application app ) {
        return unshaded(app, new ColorRGBA(0.35f, 0.5f, 0.25f, 1));
    }

    public static Supplier<Material> farTerrainMaterial( Application app ) {
        return unshaded(app, new ColorRGBA(0.4f, 0.5f, 0.35f, 1));
    }

    public static Supplier<Material> treeBillboardMaterial( Application app ) {
        return unshaded(app, new ColorRGBA(0.2f, 0.4f, 0.15f, 1));
    }

    public static Supplier<Material> pointCloudMaterial( Application app ) {
        return unshaded(app, new ColorRGBA(0.5f, 0.5f, 0.45f, 1));
    }

    /**
     * The color is captured by the lambda, while app.getAssetManager() is read only when the
     * supplier runs, not when it is made.
     */
    private static Supplier<Material> unshaded( Application app, ColorRGBA color ) {
        return () -> {
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", color);
            return mat;
        };
    }
}
