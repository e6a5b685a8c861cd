package zenratia.client.view;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;

/**
 *  Draws the part of the far terrain texture around the player over the
 *  whole of the element it belongs to.
 */
public class MapComponent extends AbstractGuiComponent {

    /**
     *  The share of the tile texture that the map shows.
     */
    private static final float VIEW = 16f / 256f;

    private Mesh mesh = new Quad(1, 1);
    private Geometry geom = new Geometry("map", mesh);

    /**
     *  The fluid texture is not drawn: the terrain texture alone makes the map.
     */
    public MapComponent( AssetManager assets, Texture terrain, Texture fluid ) {
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setTexture("ColorMap", terrain);
        geom.setMaterial(mat);
        setTextureOffset(0, 0);
    }

    /**
     *  Shows the texture from (x, z) on, in texture units, with north (-z) up.
     */
    public void setTextureOffset( double x, double z ) {
        float u = (float)x;
        float v = (float)z;
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[] {
            u, v + VIEW,  u + VIEW, v + VIEW,  u + VIEW, v,  u, v
        });
    }

    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);
        getNode().attachChild(geom);
    }

    @Override
    public void detach( GuiControl parent ) {
        geom.removeFromParent();
        super.detach(parent);
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        geom.setLocalScale(size.x, size.y, 1);
        geom.setLocalTranslation(pos.x, pos.y - size.y, pos.z);
    }
}
