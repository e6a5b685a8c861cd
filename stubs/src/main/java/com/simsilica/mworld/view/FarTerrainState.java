// Stand-in for the com.simsilica.mworld far terrain view, which no registry serves.
// Plain renderer: see AbstractViewState; its map textures are blank placeholders.
package com.simsilica.mworld.view;

import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;

import java.nio.ByteBuffer;

public class FarTerrainState extends AbstractViewState {

    private Texture2D terrainTexture = blank(96, 128, 64);
    private Texture2D fluidTexture = blank(64, 96, 160);

    public Texture getFarTerrainTexture() {
        return terrainTexture;
    }

    public Texture getFarFluidTexture() {
        return fluidTexture;
    }

    private static Texture2D blank( int r, int g, int b ) {
        ByteBuffer data = BufferUtils.createByteBuffer(4);
        data.put((byte)r).put((byte)g).put((byte)b).put((byte)255).flip();
        Texture2D result = new Texture2D(new Image(Image.Format.RGBA8, 1, 1, data, ColorSpace.Linear));
        result.setWrap(Texture.WrapMode.Repeat);
        return result;
    }
}
