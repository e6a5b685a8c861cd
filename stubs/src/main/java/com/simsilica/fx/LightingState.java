// Stand-in for the com.simsilica.fx lighting state, which no registry serves.
// Plain: one sun light and one ambient light, the sun turned by the time of day.
package com.simsilica.fx;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

public class LightingState extends BaseAppState {

    private DirectionalLight sun = new DirectionalLight();
    private AmbientLight ambient = new AmbientLight(new ColorRGBA(0.4f, 0.4f, 0.4f, 1));
    private float timeOfDay;

    public LightingState() {
        setTimeOfDay(0);
    }

    public void setSunColor( ColorRGBA color ) {
        sun.setColor(color);
    }

    /**
     *  The time of day in half days: 0.5 is noon (the sun straight overhead),
     *  -0.5 and 1.5 are midnight.
     */
    public void setTimeOfDay( float timeOfDay ) {
        this.timeOfDay = timeOfDay;
        float angle = (timeOfDay - 0.5f) * FastMath.PI;
        sun.setDirection(new Vector3f(FastMath.sin(angle), -FastMath.cos(angle), 0.3f).normalizeLocal());
    }

    public float getTimeOfDay() {
        return timeOfDay;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().addLight(sun);
        ((SimpleApplication)getApplication()).getRootNode().addLight(ambient);
    }

    @Override
    protected void onDisable() {
        ((SimpleApplication)getApplication()).getRootNode().removeLight(sun);
        ((SimpleApplication)getApplication()).getRootNode().removeLight(ambient);
    }
}
