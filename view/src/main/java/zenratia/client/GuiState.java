package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;
import com.simsilica.lemur.Panel;

/**
 *  The GUI root and screen size that the client's windows place themselves in.
 */
public class GuiState extends BaseAppState {

    public Node getGuiRoot() {
        return ((SimpleApplication)getApplication()).getGuiNode();
    }

    public Vector3f getGuiSize() {
        Camera cam = getApplication().getCamera();
        return new Vector3f(cam.getWidth(), cam.getHeight(), 0);
    }

    /**
     *  Moves the panel to the middle of the screen.  Lemur panels hang down
     *  from their origin.
     */
    public void center( Panel panel ) {
        Vector3f size = getGuiSize();
        Vector3f pref = panel.getPreferredSize().mult(panel.getLocalScale());
        panel.setLocalTranslation((size.x - pref.x) * 0.5f, (size.y + pref.y) * 0.5f,
                                  panel.getLocalTranslation().z);
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
