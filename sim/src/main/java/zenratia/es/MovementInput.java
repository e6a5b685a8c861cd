/*
 * Carries a player's requested move, facing and flag bits as one entity component. The session
 * sets it on the avatar, and the movement system hands each new one to the player's driver.
 * Equality and hashing cover all three values.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

/**
 *  The movement a player asks for: the move forces relative to the facing,
 *  the facing, and flags (0x01 jump).
 */
public class MovementInput implements EntityComponent {

    private Vec3d move;
    private Quatd facing;
    private byte flags;

    public MovementInput( Vec3d move, Quatd facing, byte flags ) {
        this.move = move;
        this.facing = facing;
        this.flags = flags;
    }

    public Vec3d getMove() {
        return move;
    }

    public Quatd getFacing() {
        return facing;
    }

    /**
     * Only bit 0x01 is read here, but any other flag bits still count in equals and hashCode.
     */
    public boolean isJumping() {
        return (flags & 0x01) != 0;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof MovementInput) ) {
            return false;
        }
        MovementInput other = (MovementInput)o;
        return flags == other.flags && Objects.equals(move, other.move) && Objects.equals(facing, other.facing);
    }

    @Override
    public int hashCode() {
        return Objects.hash(move, facing, flags);
    }

    @Override
    public String toString() {
        return "MovementInput[move=" + move + ", facing=" + facing + ", flags=" + flags + "]";
    }
}
