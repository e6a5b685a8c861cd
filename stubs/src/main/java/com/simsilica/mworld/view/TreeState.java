// Stand-in for the com.simsilica.mworld view state of the same name, which no registry serves.
// Plain renderer: see AbstractViewState.
package com.simsilica.mworld.view;

public class TreeState extends AbstractViewState {
}
