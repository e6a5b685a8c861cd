package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  The activation buttons a player holds (primary 0x1, primary alt 0x2,
 *  secondary 0x4, secondary alt 0x8) and the selector wheel turns since the
 *  last input.
 */
public class ActivationInput implements EntityComponent {

    private byte buttons;
    private int primaryDelta;
    private int secondaryDelta;

    public ActivationInput( byte buttons, int primaryDelta, int secondaryDelta ) {
        this.buttons = buttons;
        this.primaryDelta = primaryDelta;
        this.secondaryDelta = secondaryDelta;
    }

    public boolean isPrimary() {
        return (buttons & 0x1) != 0;
    }

    public boolean isPrimaryAlt() {
        return (buttons & 0x2) != 0;
    }

    public boolean isSecondary() {
        return (buttons & 0x4) != 0;
    }

    public boolean isSecondaryAlt() {
        return (buttons & 0x8) != 0;
    }

    public int getPrimaryDelta() {
        return primaryDelta;
    }

    public int getSecondaryDelta() {
        return secondaryDelta;
    }

    @Override
    public String toString() {
        return "ActivationInput[buttons=" + buttons + ", primaryDelta=" + primaryDelta
                + ", secondaryDelta=" + secondaryDelta + "]";
    }
}
