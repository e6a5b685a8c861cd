package zenratia.net;

import com.simsilica.es.EntityId;

/**
 *  Does nothing: override what is needed.
 */
public class DefaultGameSessionListener implements GameSessionListener {

    @Override
    public void setAvatar( EntityId avatar ) {
    }
}
