// Stand-in for the com.simsilica.mblock light values, which no registry serves.
package com.simsilica.mblock;

public class LightUtils {

    /**
     *  Full sun light on a cell.
     */
    public static final int DIRECT_SUN = 0xF0;
}
