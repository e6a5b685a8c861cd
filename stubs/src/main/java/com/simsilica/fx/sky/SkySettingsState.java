// Stand-in for the com.simsilica.fx sky settings state, which no registry serves.
// Plain: it has no settings and does nothing.
package com.simsilica.fx.sky;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

public class SkySettingsState extends BaseAppState {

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
