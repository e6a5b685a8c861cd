package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityData;
import com.simsilica.ethereal.TimeSource;

import zenratia.net.client.GameSessionClientService;

/**
 *  The client's connection to the game, here to the hosted game in this
 *  process.
 */
public class ConnectionState extends BaseAppState {

    private HostedGameState host;
    private GameSessionClientService session;
    private TimeSource timeSource = () -> host.getSystems().getStepTime().getTime();

    /**
     *  Returns the client session service, or else the server's service of
     *  the type.
     */
    public <T> T getService( Class<T> type ) {
        if( type.isInstance(session) ) {
            return type.cast(session);
        }
        return host.getSystems().get(type, true);
    }

    public EntityData getEntityData() {
        return getService(EntityData.class);
    }

    public TimeSource getRemoteTimeSource() {
        return timeSource;
    }

    @Override
    protected void initialize( Application app ) {
        host = getState(HostedGameState.class, true);
        session = new GameSessionClientService(host.getSession());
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
