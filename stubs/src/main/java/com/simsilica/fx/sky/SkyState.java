// Stand-in for the com.simsilica.fx sky state, which no registry serves.
// Plain: the sky is the view port's background colour.
package com.simsilica.fx.sky;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;

public class SkyState extends BaseAppState {

    private ColorRGBA skyColor = new ColorRGBA(0.5f, 0.6f, 0.9f, 1);

    /**
     *  The stand-in draws the same flat sky whether or not a ground
     *  disc is asked for.
     */
    public SkyState( boolean showGroundDisc ) {
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getApplication().getViewPort().setBackgroundColor(skyColor);
    }

    @Override
    protected void onDisable() {
        getApplication().getViewPort().setBackgroundColor(ColorRGBA.Black);
    }
}
