// Stand-in base for the com.simsilica.mworld view states, which no registry serves.
// Plain: a view creates its material from the given factory and draws nothing.
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;

import java.util.function.Supplier;

public abstract class AbstractViewState extends BaseAppState {

    private Supplier<Material> materialFactory;
    private Material material;
    private float clipDistance;

    public void setMaterialFactory( Supplier<Material> materialFactory ) {
        this.materialFactory = materialFactory;
    }

    public void setClipDistance( float clipDistance ) {
        this.clipDistance = clipDistance;
    }

    @Override
    protected void initialize( Application app ) {
        if( materialFactory != null ) {
            material = materialFactory.get();
        }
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
