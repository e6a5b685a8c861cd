/*
 * Builds a map panel whose center label shows the far terrain and fluid textures through a
 * MapComponent icon over a sand background, with a red arrow marking the player. Other code takes
 * the panel from getMap and places it; this state only keeps it current. On each update, a new
 * avatar position shifts the map textures by the player's offset inside the current tile, and a
 * new orientation recenters and turns the arrow.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.view.FarTerrainState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(MapViewState.class);

    private Container mapContainer;
    private Container left;
    private Container right;

    private Label map;
    private MapComponent mapComponent;

    private Node playerMarker;

    private VersionedReference<Vec3d> posRef;
    private VersionedReference<Quatd> orientRef;

    public MapViewState() {
    }

    public Container getMap() {
        return mapContainer;
    }

    @Override
    protected void initialize( Application app ) {

        // BorderLayout puts the two side containers on the west and east edges and the map label
        // in the center.
        this.mapContainer = new Container(new BorderLayout());
        this.left = mapContainer.addChild(new Container(),
                BorderLayout.Position.West);
        this.right = mapContainer.addChild(new Container(),
                BorderLayout.Position.East);

        Texture terrain = getState(FarTerrainState.class,
                true).getFarTerrainTexture();
        Texture fluid = getState(FarTerrainState.class,
                true).getFarFluidTexture();

        this.map = mapContainer.addChild(new Label(""),
                BorderLayout.Position.Center);

        Texture paper = app.getAssetManager().loadTexture("Textures/sand.jpg");
        map.setBackground(new QuadBackgroundComponent(paper));
        this.mapComponent = new MapComponent(app.getAssetManager(), terrain,
                fluid);
        map.setIcon(mapComponent);
        // Asks the layout for a 512 by 512 map area; the actual laid-out size is read back later
        // in updatePlayerMarker.
        map.setPreferredSize(new Vector3f(512, 512, 1));

        left.addChild(new Label("TBD"));
        right.addChild(new Label("TBD"));

        posRef = getState(AvatarState.class)
                .createPositionReference();
        orientRef = getState(AvatarState.class)
                .createOrientationReference();

        // Create our player marker
        playerMarker = new Node();

        Quad quad = new Quad(64, 64);
        Geometry geom = new Geometry("marker", quad);
        // The 64-unit quad scaled by 0.15 makes the arrow about 9.6 units across.
        geom.setLocalScale(0.15f);

        Texture arrow = app.getAssetManager()
                .loadTexture("Interface/arrow-right.png");
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(arrow, false)
                .getMaterial());
        geom.getMaterial().getAdditionalRenderState()
                .setBlendMode(RenderState.BlendMode.Alpha);
        geom.getMaterial().setColor("Color", new ColorRGBA(0.75f, 0.1f, 0.1f,
                0.75f));

        // Moves the geometry so its bounds are centered on the node's origin, so rotating
        // playerMarker spins the arrow around its middle rather than a corner.
        geom.center();
        playerMarker.attachChild(geom);

        // This spot holds until the first orientation change recenters the marker; the z of 10
        // keeps it ahead of the label's background and icon.
        playerMarker.setLocalTranslation(100, -100, 10);
        map.attachChild(playerMarker);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
    }

    public void update( float tpf ) {

        if( orientRef.update() ) {
            updatePlayerMarker();
        }

        if( posRef.update() ) {
            updateTextureOffset(posRef.get());
        }
    }

    protected void updateTextureOffset( Vec3d pos ) {
        TileId tile = TileId.fromWorld(pos.x, pos.z);

        Vec3d offset = pos.subtract(tile.getWorld(null).toVec3d());
        // A position 8192 units past the tile origin on x gives 0.5 here, and after the half-tile
        // shift below that becomes 0.46875.
        double x = offset.x / 16384.0;
        double z = offset.z / 16384.0;

        // Offset this by half the tile.
        x -= (8.0 / 256.0);
        z -= (8.0 / 256.0);

        mapComponent.setTextureOffset(x, z);
    }

    protected void updatePlayerMarker() {

        Vector3f size = map.getSize();

        // Center it in the map
        if( size.y > 0 ) {
            float center = size.y * 0.5f;
            playerMarker.setLocalTranslation(center, -center, 10);
        }

        Quatd orient = orientRef.get();
        Vec3d dir = orient.mult(Vec3d.UNIT_Z);
        // Facing +X gives dir (1,0,0) and 0 radians, leaving the right-pointing arrow as drawn.
        // Facing +Z gives atan2(-1, 0) = -π/2, a quarter turn clockwise, so the arrow points down.
        double rads = Math.atan2(-dir.z, dir.x);

        playerMarker.setLocalRotation(new Quaternion().fromAngles(0, 0,
                (float)rads));
    }
}
