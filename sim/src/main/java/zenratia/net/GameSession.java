package zenratia.net;

import com.simsilica.es.EntityId;

import zenratia.es.ActivationInput;
import zenratia.es.MovementInput;

/**
 *  A player's session with the game server.
 */
public interface GameSession {

    public EntityId getAvatar();

    public void setMovementInput( MovementInput input );

    public void setActivationInput( ActivationInput input );

    /**
     *  Runs the named command for the target, the player's own avatar when
     *  null, and returns its result.
     */
    public Object executeCommand( String command, EntityId target, Object... args );
}
