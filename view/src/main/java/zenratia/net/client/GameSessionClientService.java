package zenratia.net.client;

import com.simsilica.es.EntityId;

import zenratia.es.ActivationInput;
import zenratia.es.MovementInput;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

/**
 *  The client half of the player's game session.  Forwards to the hosted
 *  session in this process.
 */
public class GameSessionClientService implements GameSession {

    private GameSession server;

    public GameSessionClientService( GameSession server ) {
        this.server = server;
    }

    /**
     *  Tells the listener the avatar.  The hosted session's avatar never
     *  changes, so no listener needs to be kept for later news.
     */
    public void addGameSessionListener( GameSessionListener l ) {
        l.setAvatar(getAvatar());
    }

    public void removeGameSessionListener( GameSessionListener l ) {
    }

    @Override
    public EntityId getAvatar() {
        return server.getAvatar();
    }

    @Override
    public void setMovementInput( MovementInput input ) {
        server.setMovementInput(input);
    }

    @Override
    public void setActivationInput( ActivationInput input ) {
        server.setActivationInput(input);
    }

    @Override
    public Object executeCommand( String command, EntityId target, Object... args ) {
        return server.executeCommand(command, target, args);
    }
}
