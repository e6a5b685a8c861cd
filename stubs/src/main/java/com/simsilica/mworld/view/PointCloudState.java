// Stand-in for the com.simsilica.mworld point cloud view, which no registry serves.
// Plain renderer: see AbstractViewState.
package com.simsilica.mworld.view;

public class PointCloudState extends AbstractViewState {

    private String workerPoolId;

    /**
     *  The stand-in draws nothing, with or without its own shader.
     */
    public PointCloudState( boolean useShader ) {
    }

    public PointCloudState workerPoolId( String workerPoolId ) {
        this.workerPoolId = workerPoolId;
        return this;
    }
}
