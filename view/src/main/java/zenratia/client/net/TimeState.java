/*
 * Exposes the game time the client renders at, taken from the connection's remote time source.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.ethereal.TimeSource;

/**
 *  The game time that the client shows frames for.
 */
public class TimeState extends BaseAppState {

    private TimeSource timeSource;

    public long getTime() {
        return timeSource.getTime();
    }

    @Override
    protected void initialize( Application app ) {
        // Cached once at initialize, so getTime works only after this state has initialized, and
        // ConnectionState must already be attached.
        timeSource = getState(ConnectionState.class, true).getRemoteTimeSource();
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
