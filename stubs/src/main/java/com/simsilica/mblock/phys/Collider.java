// Stand-in for the com.simsilica.mblock colliders, which no registry serves.
// Plain: every collider is a solid unit cube.
package com.simsilica.mblock.phys;

public class Collider {
}
