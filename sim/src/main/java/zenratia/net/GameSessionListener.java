package zenratia.net;

import com.simsilica.es.EntityId;

/**
 *  Told of changes to a game session.
 */
public interface GameSessionListener {

    public void setAvatar( EntityId avatar );
}
