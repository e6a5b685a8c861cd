// Stand-in for the com.simsilica.mworld fog settings, which no registry serves.
// Plain: holds the values; nothing draws fog.
package com.simsilica.mworld.view;

import com.jme3.math.ColorRGBA;

public class FogSettings {

    private ColorRGBA fogColor;
    private float fogDistance;

    public void setFogColor( ColorRGBA fogColor ) {
        this.fogColor = fogColor;
    }

    public void setFogDistance( float fogDistance ) {
        this.fogDistance = fogDistance;
    }
}
