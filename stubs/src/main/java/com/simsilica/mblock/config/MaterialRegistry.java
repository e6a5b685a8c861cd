// Stand-in for the com.simsilica.mblock material registry, which no registry serves.
// Reads a plain text materials.mset: one "name r g b" line per block base ('#' starts a comment).
package com.simsilica.mblock.config;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MaterialRegistry {

    public static Map<String, Material> loadCompiledMaterials( AssetManager assets, InputStream in ) throws IOException {
        Map<String, Material> result = new HashMap<>();
        try( BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)) ) {
            String line;
            while( (line = reader.readLine()) != null ) {
                line = line.trim();
                if( line.isEmpty() || line.startsWith("#") ) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                if( parts.length != 4 ) {
                    throw new IOException("Expected 'name r g b', got:" + line);
                }
                ColorRGBA color = new ColorRGBA(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]),
                                                Float.parseFloat(parts[3]), 1);
                Material mat = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
                mat.setBoolean("UseMaterialColors", true);
                mat.setColor("Diffuse", color);
                mat.setColor("Ambient", color);
                result.put(parts[0], mat);
            }
        }
        return result;
    }
}
