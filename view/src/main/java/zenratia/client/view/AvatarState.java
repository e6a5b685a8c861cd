/*
 * Drives the local avatar on the client. It places the starting view at the spawn point, shares
 * the view position and orientation through versioned holders registered on the blackboard, and
 * each frame sends WalkHandler's movement input to the session when it changes. It also follows
 * the avatar's BodyPosition to set the camera, using coordinates relative to the containing leaf
 * cell. It offers block picking along the view ray, and shell commands to record and replay the
 * camera path. During replay the playback flag stops movement sending and camera placement, and
 * SessionObserver keeps avatarId current.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.renderer.Camera;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.input.AbstractMovementTarget;
import com.simsilica.input.MovementFunctions;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.mathd.GridCell;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.phys.Collider;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import zenratia.GameConstants;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.TimeState;
import zenratia.es.MovementInput;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;
import zenratia.shell.AbstractShellCommand;
import zenratia.shell.CommandShell;
import zenratia.sim.PathBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvatarState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(AvatarState.class);

    /**
     * These are placed in the movement group, so they are active whenever the movement functions
     * are.
     */
    public static final FunctionId F_SUPER_RUN = new FunctionId( MovementFunctions.GROUP_MOVEMENT, "Super Run" );
    public static final FunctionId F_JUMP = new FunctionId( MovementFunctions.GROUP_MOVEMENT, "Jump" );

    private EntityData ed;
    private EntityId avatarId;
    private GameSession session;
    private SessionObserver sessionObserver = new SessionObserver();

    private World world;
    private MBlockCollisionSystem collisionSystem;
    /**
     * setObject on a holder bumps its version, so references made by createPositionReference and
     * createOrientationReference can tell when the view has moved.
     */
    private VersionedHolder<Vec3d> viewPosition = new VersionedHolder<Vec3d>(new Vec3d());
    private VersionedHolder<Quatd> viewOrientation = new VersionedHolder<Quatd>(new Quatd());
    
    private Camera camera;    
    private WalkHandler movementHandler = new WalkHandler();
    
    /**
     * Watches only BodyPosition; update() uses applyChanges() to tell a new component apart from
     * the one already being polled.
     */
    private WatchedEntity self;

    private TimeState time;

    /**
     * The buffer outlives each task, so play() replays the most recent recording; tape is the
     * running task and playback is true while a PlayTask runs.
     */
    private PathBuffer pathBuffer;    
    private TapeTask tape;
    private boolean playback = false;    

   
    public VersionedReference<Vec3d> createPositionReference() {
        return viewPosition.createReference();
    }
 
    public VersionedReference<Quatd> createOrientationReference() {
        return viewOrientation.createReference();
    }
    
    public Iterator<BlockIterator.Intersection> pick( int distance ) {
        // Before initialize() there is no world or collision system, so callers get an empty
        // iterator instead of an error.
        if( world == null ) {
            // Can't do anything until the app state is initialized 
            List<BlockIterator.Intersection> empty = Collections.emptyList();
            return empty.iterator();
        }
        
        // The view direction is the orientation applied to +Z. The ray starts at the view
        // position, which is the eye point once body frames arrive.
        Vec3d dir = viewOrientation.getObject().mult(Vec3d.UNIT_Z);
        dir.normalizeLocal();
        Rayd ray = new Rayd( viewPosition.getObject(), dir );
        return collisionSystem.rayIterator( ray, distance );   
    }

    public void record() {
        log.info( "record()" );
        // Each call starts a fresh buffer, dropping any earlier recording, and takes the place of
        // any running task.
        pathBuffer = new PathBuffer();
        tape = new RecordTask(pathBuffer);
    }
    
    public void play() {
        log.info( "play()" );
        // With nothing recorded, play does nothing; otherwise it replaces the running task, which
        // also ends an active recording.
        if( pathBuffer == null ) {
            return;
        }
        tape = new PlayTask(pathBuffer);
    }
    
    public void stop() {
        log.info( "stop()" );
        // Clearing playback lets update() resume sending movement and placing the camera on the
        // next frame.
        tape = null;
        playback = false;
    }
    
    @Override
    protected void initialize( Application app ) {
       
        // Setup default input mappings   
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.map( F_SUPER_RUN, KeyInput.KEY_LCONTROL );
        inputMapper.map( F_SUPER_RUN, KeyInput.KEY_RCONTROL );        
        inputMapper.map( F_JUMP, KeyInput.KEY_SPACE );

        // The blackboard stores these same holder instances, so other states see every update made
        // here.
        getState( BlackboardState.class ).set( "position", viewPosition );
        getState( BlackboardState.class ).set( "orientation", viewOrientation );
        
        camera = getState( CameraState.class, true ).getCamera();
        ed = getState( ConnectionState.class, true ).getEntityData();
        
        time = getState( TimeState.class, true );         
        GameSessionState sessionState = getState( GameSessionState.class, true );
        sessionState.addGameSessionListener( sessionObserver );
        session = sessionState.getGameSession();
        avatarId = session.getAvatar();
        
        world = sessionState.getWorld();
        
        // Colliders are built for every registered block type; the collision system built from
        // them serves pick().
        Collider[] colliders = new ColliderFactories(true).createColliders(BlockTypeIndex.getTypes());
                
        collisionSystem = new MBlockCollisionSystem( world, colliders );
        
        log.info( "Avatar:" + avatarId );
        SpawnPosition pos = ed.getComponent( avatarId, SpawnPosition.class );
        log.info( "spawn:" + pos );
        // Until a body frame exists, the view sits 0.8 above the spawn location;
        // updateAvatarPosition later uses a 1.5 offset from the body.
        viewPosition.setObject( pos.getLocation().add( 0, 0.8, 0 ) );
        viewOrientation.setObject( pos.getOrientation() );
        
        // Watch the avatar's body position
        self = ed.watchEntity( avatarId, BodyPosition.class );
        log.info( "self:" + self );

        // Initialize the body position if the avatar already has one
        BodyPosition bPos = self.get( BodyPosition.class );
        log.info( "self pos:" + bPos );
        if( bPos != null ) {
            // The body position is initialized for this avatar before frames can be read from it;
            // the same call is repeated in update() when the component changes.
            bPos.initialize( avatarId, 12 );
        }

        // Setup our shell commands as part of the client shell
        ShellState shellState = getState( ShellState.class, true );
        CommandShell clientShell = shellState.getClientShell();    
        // The commands go to the client shell, where each one notifies the server and then drives
        // the local tape.
        clientShell.addCommand( "record", new RecordCommand() );
        clientShell.addCommand( "stop", new StopCommand() );
        clientShell.addCommand( "play", new PlayCommand() );
        
    }
    
    @Override
    protected void cleanup( Application app ) {
    
        GameSessionState sessionState = getState( GameSessionState.class, false );
        if( sessionState != null ) {
            sessionState.removeGameSessionListener( sessionObserver );
        }
        // Releases the entity watch opened in initialize().
        self.release();
    }
  
    @Override
    protected void onEnable() {
    
        // Set the current movement target of the movement state
        getState( MovementState.class, true ).setMovementTarget(movementHandler);
        
        // Activate the button mappings
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.addDelegate( F_SUPER_RUN, movementHandler, "setSuperRun", true );
        inputMapper.addDelegate( F_JUMP, movementHandler, "setJump", true );
    }
    
    @Override
    protected void onDisable() {
        // Clearing the target stops the movement state from feeding the handler while this state
        // is disabled.
        getState( MovementState.class, true ).setMovementTarget(null);
                
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate( F_SUPER_RUN, movementHandler, "setSuperRun" );
        inputMapper.removeDelegate( F_JUMP, movementHandler, "setJump" );
    }

    /**
     * The order matters here. The tape runs first, so a PlayTask that ends clears playback and
     * normal movement resumes in the same frame. Otherwise the camera rotation comes from the
     * handler, and its position comes from the body.
     */
    public void update( float tpf ) {
        if( tape != null ) {
            // A task that returns false is dropped; only PlayTask ever does, once it runs past its
            // last frame.
            if( !tape.update( time.getTime() ) ) {
                tape = null;
            }
        }
        if( !playback ) {
            movementHandler.send();
            camera.setRotation( movementHandler.rotation.toQuaternion() );        
        }
        // On a frame where the component changed, the new BodyPosition is only initialized and the
        // position is not read until the next frame.
        if (self.applyChanges()) {
            log.info("self changes");

            // So far the only component that ever changes is position
            BodyPosition bPos = self.get(BodyPosition.class);
            log.info("self pos update:" + bPos);
            if (bPos != null) {
                bPos.initialize(avatarId, 12);
            }
        } else {
            // Poll the body position every frame
            BodyPosition bPos = self.get(BodyPosition.class);
            updateAvatarPosition(bPos);
        }
    }

    protected void updateAvatarPosition(BodyPosition bPos ) {
        long t = time.getTime();
        
        if( bPos == null ) {
            log.warn( "Body position is null" );
            return;
        }
        // Frames are looked up by the synced time; a missing frame at time 0 is expected during
        // startup, so only later misses are logged.
        ChildPositionTransition3d frame = bPos.getFrame( t );
        if( frame == null ) {
            // Still initializing probably.. not an error once outside of some startup window.
            if( t != 0 ) {
                log.warn( "no transition frame for time:" + t );
            }
            return;
        }

        Vec3d v = frame.getPosition( t, true );
        // Raises the body origin by 1.5 to the eye point used for picking and for the camera.
        v.addLocal( 0, 1.5, 0 );
        // Clones are stored so that the cell-relative change below does not alter the published
        // view position.
        viewPosition.setObject( v.clone() );
        
        Quatd q = frame.getRotation( t, true );
        viewOrientation.setObject( q.clone() );
    
        // Update the camera relative to the origin of the containing leaf cell
        GridCell cell = GameConstants.LEAF_GRID.getContainingCell(v);
        // Only x and z are made relative to the leaf cell; y stays in world units. For example, a
        // cell origin x of 64 and a body x of 70.5 put the camera at x 6.5.
        v.x -= cell.getWorldOrigin().x;
        v.z -= cell.getWorldOrigin().z;

        // During playback the tape places the camera.
        if( !playback ) {
            camera.setLocation( v.toVector3f() );
        }
    }

    /**
     *  Watches diffs in the session from the server.
     */    
    private class SessionObserver extends DefaultGameSessionListener {
        public void setAvatar( EntityId avatar ) {
            log.info( "setAvatar(" + avatar + ")" );        
            avatarId = avatar;
        }
    }
    
    /**
     * Collects the latest rotation, forces and jump flag from the movement state and key
     * delegates. send() forwards them to the session only when they differ from the last message.
     */
    public class WalkHandler extends AbstractMovementTarget {
        
        private Quatd rotation = new Quatd();
        private Vec3d forces = new Vec3d();        
        private MovementInput lastSent = null;
        private boolean superRun = false;
        private boolean jump = false;
        private int flags = 0;
        
        public void setSuperRun( InputState value ) {
            this.superRun = value == InputState.Positive;
        }

        public void setJump( InputState value ) {
            this.jump = value == InputState.Positive;
            resetFlags();
        }
        
        /**
         * Bit 0x01 means jump; it is recomputed whenever the jump key changes.
         */
        protected void resetFlags() {
            flags = 0;
            if( jump ) {
                flags = flags | 0x01;
            }
        }
        
        public void move( Quatd rotation, Vec3d movementForces, double tpf ) {
            this.rotation.set(rotation);
            if( superRun ) {
                // Super run scales the movement forces by 4, so a forward force of (0, 0, 1)
                // becomes (0, 0, 4).
                forces.set( movementForces.mult(4) );
            } else {
                forces.set( movementForces );
            }
        }
        
        public void setRotation( Quatd rotation ) {
            this.rotation.set(rotation);
        }
        public Quatd getRotation() {
            return rotation;
        }
        
        public void send() {
            // Copies of the fields are taken so that later changes to forces or rotation cannot
            // alter lastSent. Then MovementInput.equals skips messages that repeat the previous
            // one.
            MovementInput move = new MovementInput( forces.clone(), rotation.clone(), (byte)flags );
            if( move.equals(lastSent) ) {
                return;
            }
            lastSent = move;
            session.setMovementInput(move);
        }
    }
    
    private class RecordCommand extends AbstractShellCommand {
    
        public RecordCommand() {
            super( "Records the movement of the player." );
        }
    
        public Object execute( CommandShell shell, String args ) {
            // The server is told first through the session command, then the local recording
            // starts.
            session.executeCommand( "record", avatarId );
            record();
            return null;
        }
    }
   
    private class PlayCommand extends AbstractShellCommand {
    
        public PlayCommand() {
            super( "Plays back previously recorded player movement." );
        }
    
        public Object execute( CommandShell shell, String args ) {
            session.executeCommand( "play", avatarId );
            play();
            return null;
        }
    }
    
    private class StopCommand extends AbstractShellCommand {
    
        public StopCommand() {
            super( "Stops and playback or recording." );
        }
    
        public Object execute( CommandShell shell, String args ) {
            session.executeCommand( "stop", avatarId );
            stop();
            return null;
        }
    }
    
    /**
     * update() returns false when the task is finished so the caller can drop it; getDuration()
     * reports how far the task has got.
     */
    private interface TapeTask {
        public boolean update( long time );
        public long getDuration();
    }
    
    private class RecordTask implements TapeTask {
    
        PathBuffer buffer;
    
        public RecordTask( PathBuffer buffer ) {
            this.buffer = buffer;
        }
    
        public long getDuration() {
            return buffer.getDuration();
        }
        
        /**
         * Stores the camera pose at each update time; the camera location is already relative to
         * the leaf cell, so recordings hold cell-relative positions. The task never ends on its
         * own and runs until another command replaces or stops it.
         */
        public boolean update( long time ) {
        
            Vec3d pos = new Vec3d(camera.getLocation());
            Quatd quat = new Quatd(camera.getRotation());
            buffer.addFrame( time, pos, quat );
            
            return true;
        }
    }
    
    private class PlayTask implements TapeTask {
    
        PathBuffer buffer;
        private List<PositionTransition3d> frames = new ArrayList<PositionTransition3d>();
    
        private PositionTransition3d currentFrame;
        private Long startTime = null;
        private long currentTime;
        private int currentIndex;
        
        public PlayTask( PathBuffer buffer ) {
            this.buffer = buffer;
            frames = buffer.getFrames();
            
            currentTime = 0;
            currentIndex = 0;
            // Playback starts at the first recorded frame, and setting playback here stops
            // movement and camera updates from the body at once.
            currentFrame = frames.get(currentIndex);
    
            playback = true;
        }
    
        public long getDuration() {
            // Reports -1 until the first update sets startTime, and after that the playback time
            // reached.
            return startTime == null ? -1 : currentTime;
        }        

        public boolean update( long time ) {
        
            if( !advance(time) ) {
                playback = false;
                return false;
            }
            
            // The camera follows the interpolated position and rotation of the current frame at
            // the playback time.
            camera.setLocation( currentFrame.getPosition( currentTime, true ).toVector3f() );        
            camera.setRotation( currentFrame.getRotation( currentTime, true ).toQuaternion() );
            
            return true;
        }
        
        protected boolean advance( long time ) {
            // The first call fixes startTime, so playback time is counted from zero. For example,
            // a start at 5000 and a later call at 5200 give 200.
            if( startTime == null ) {
                startTime = time;
                time = 0;
            } else {
                time -= startTime;
            }
            
            // If the current frame contains us then we are ok
            if( currentFrame.containsTime(time) ) {
                currentTime = time;
                return true;
            }
            
            // Try to scan forward until we find a new frame... if
            // we can't find one then we're done.
            while( currentIndex < frames.size() ) {
                currentFrame = frames.get(currentIndex);
                if( currentFrame.containsTime(time) ) {
                    currentTime = time;
                    return true;    
                }
                currentIndex++;    
            }            
            
            return false;
        }
    }
}
