/*
 * Draws an orange box for each entity that has a BodyPosition, except the avatar. While enabled,
 * an entity container keeps one Model per such entity, creating, refreshing and removing them as
 * the entity data changes. Each frame, the container is updated and every body is sampled at the
 * current game time. Each position is then shifted by the x and z origin of the leaf cell holding
 * the avatar, so the boxes share the camera's local frame.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import zenratia.GameConstants;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.TimeState;

/**
 *  Draws a box at the body position of every entity but the avatar,
 *  relative to the avatar's leaf cell like the camera.
 */
public class ModelViewState extends BaseAppState {

    private EntityData ed;
    private EntityId avatar;
    private TimeState time;
    private VersionedReference<Vec3d> posRef;
    private Material material;
    private Node root = new Node("models");
    private Models models;

    @Override
    protected void initialize( Application app ) {
        // Each lookup here is required, so ConnectionState, GameSessionState, TimeState and
        // AvatarState must all be attached before this state initializes.
        ed = getState(ConnectionState.class, true).getEntityData();
        avatar = getState(GameSessionState.class, true).getGameSession().getAvatar();
        time = getState(TimeState.class, true);
        posRef = getState(AvatarState.class, true).createPositionReference();
        material = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        material.setColor("Color", ColorRGBA.Orange);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(root);
        // A fresh container is made on each enable; start fills it with the entities that already
        // match.
        models = new Models(ed);
        models.start();
    }

    @Override
    protected void onDisable() {
        // Stopping the container removes each model, and each removal detaches its box.
        models.stop();
        root.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        posRef.update();
        models.update();
        // Only x and z are made relative, and y stays absolute. For example, with a cell origin x
        // of 96, a body at x = 100 is drawn at x = 4.
        Vec3i origin = GameConstants.LEAF_GRID.getContainingCell(posRef.get()).getWorldOrigin();
        long t = time.getTime();
        for( Model model : models.getArray() ) {
            ChildPositionTransition3d frame = model.pos.getFrame(t);
            // Null means the body has no frame for time t, so the box is left where it was last
            // drawn.
            if( frame == null ) {
                continue;
            }
            Vec3d v = frame.getPosition(t, true);
            v.x -= origin.x;
            v.z -= origin.z;
            model.geom.setLocalTranslation(v.toVector3f());
            model.geom.setLocalRotation(frame.getRotation(t, true).toQuaternion());
        }
    }

    /**
     * Pairs an entity's box with its BodyPosition component. The avatar gets one too, updated but
     * never attached.
     */
    private class Model {
        private Geometry geom = new Geometry("model", new Box(0.3f, 0.8f, 0.3f));
        private BodyPosition pos;
    }

    private class Models extends EntityContainer<Model> {

        public Models( EntityData ed ) {
            super(ed, BodyPosition.class);
        }

        @Override
        public Model[] getArray() {
            return super.getArray();
        }

        @Override
        protected Model addObject( Entity e ) {
            Model model = new Model();
            // Every box shares the one orange material.
            model.geom.setMaterial(material);
            updateObject(model, e);
            // The avatar is seen through the camera, not drawn
            if( !e.getId().equals(avatar) ) {
                root.attachChild(model.geom);
            }
            return model;
        }

        @Override
        protected void updateObject( Model model, Entity e ) {
            model.pos = e.get(BodyPosition.class);
            model.pos.initialize(e.getId(), 12);
        }

        @Override
        protected void removeObject( Model model, Entity e ) {
            model.geom.removeFromParent();
        }
    }
}
