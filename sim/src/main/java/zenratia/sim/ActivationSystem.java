/*
 * Runs Groovy scripts when players press activation buttons or scroll selectors. The Activators
 * container tracks entities that have an ActivationInput component and keeps one ActivatorWrapper
 * for each. Each wrapper compares the new input with the previous one and calls the activate and
 * selector methods, which evaluate named files under the scripts directory. Each script sees the
 * shared globals set up in initialize, plus its own log, actor and args, and writes to the
 * entity's shell. initialize must run before start, because Activators is built from the
 * EntityData found there; update and stop then drive that container.
 */
package zenratia.sim;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.io.File;
import java.util.Iterator;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import zenratia.es.ActivationInput;
import zenratia.es.MovementInput;
import zenratia.shell.CommandShell;
import zenratia.shell.ShellService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(ActivationSystem.class);

    private EntityData ed;
    private World world;
    private MPhysSystem mphys;
    private MBlockCollisionSystem collisionSystem;

    private Activators activators;
    private ScriptEngine scriptEngine;
    private Bindings globalBindings;

    public ActivationSystem() {
        ScriptEngineManager factory = new ScriptEngineManager();
        // When no Groovy engine is available this only logs, and globalBindings falls back to a
        // SimpleBindings so that initialize can still fill it.
        this.scriptEngine = factory.getEngineByName("groovy");
        if( scriptEngine == null ) {
            log.error("No groovy script engine found");
        }

        this.globalBindings = scriptEngine == null ? new SimpleBindings() : scriptEngine.createBindings();
    }

    @Override
    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
        this.world = getSystem(World.class, true);
        this.mphys = getSystem(MPhysSystem.class, true);
        // The cast requires the physics system's collision system to be an MBlockCollisionSystem,
        // otherwise a ClassCastException is thrown here.
        this.collisionSystem = (MBlockCollisionSystem)mphys.getCollisionSystem();

        // Push some basics into our global bindings
        globalBindings.put("systems", getManager());
        globalBindings.put("activationSystem", this);
        globalBindings.put("ed", ed);
        globalBindings.put("world", world);
        globalBindings.put("physics", mphys);
        globalBindings.put("collisionSystem", collisionSystem);

        // Also add them via the 'globals' variable
        globalBindings.put("globals", globalBindings);
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
        // Built here rather than in initialize because it needs the EntityData that initialize
        // looks up.
        this.activators = new Activators(ed);
        activators.start();
    }

    @Override
    public void update(SimTime time) {
        // Applying pending entity changes is what calls addObject, updateObject and removeObject,
        // so every script run happens inside this call on the simulation update.
        activators.update();
    }

    @Override
    public void stop() {
        activators.stop();
        // Cleared so the container is rebuilt on the next start; update is not meant to run
        // between stop and the next start.
        this.activators = null;
    }

    /**
     * A release, where activate is false, is only logged; the script runs only on the press edge.
     */
    protected void activatePrimary( Activator activator, boolean activate ) {
        log.info("a:" + activator + "  primary:" + activate);
        if( activate ) {
            executeScript(activator, "activatePrimary.groovy");
        }
    }

    protected void activatePrimaryAlt( Activator activator, boolean activate ) {
        log.info("a:" + activator + "  primaryAlt:" + activate);
        if( activate ) {
            executeScript(activator, "activatePrimaryAlt.groovy");
        }
    }

    protected void activateSecondary( Activator activator, boolean activate ) {
        log.info("a:" + activator + "  secondary:" + activate);
        if( activate ) {
            executeScript(activator, "activateSecondary.groovy");
        }
    }

    protected void activateSecondaryAlt( Activator activator, boolean activate ) {
        log.info("a:" + activator + "  secondaryAlt:" + activate);
        if( activate ) {
            executeScript(activator, "activateSecondaryAlt.groovy");
        }
    }

    /**
     * The scroll amount reaches the script as args[0].
     */
    protected void changePrimarySelector( Activator activator, int delta ) {
        executeScript(activator, "changePrimarySelector.groovy", delta);
    }

    protected void changeSecondarySelector( Activator activator, int delta ) {
        executeScript(activator, "changeSecondarySelector.groovy", delta);
    }

    protected void executeScript( Activator activator, String scriptName, Object... args ) {
        // The relative path resolves against the process working directory, for example
        // scripts/activatePrimary.groovy.
        executeScript(activator, new File("scripts/" + scriptName), args);
    }

    protected void executeScript( Activator activator, File script, Object... args ) {
        if( !script.exists() ) {
            // A missing script file means the action does nothing, with nothing logged.
            return;
        }
        try {
            String contents = Files.toString(script, Charsets.UTF_8);

            // Create a new set of bindings for the specific script environment,
            // but start with all of the globals
            Bindings bindings = scriptEngine.createBindings();
            // A fresh bindings map per call keeps log, actor and args from being written into
            // globalBindings and seen by later scripts.
            bindings.putAll(globalBindings);

            // And add specific bindings
            bindings.put("log", LoggerFactory.getLogger(Files.getNameWithoutExtension(script.getName())));
            bindings.put("actor", activator);
            bindings.put("args", args);
            SimpleScriptContext context = new SimpleScriptContext();
            context.setBindings(bindings, ScriptContext.ENGINE_SCOPE);

            // Redirect the output to the appropriate shell
            CommandShell shell = getSystem(ShellService.class).getShell(activator.getId());
            if( shell == null ) {
                log.warn("Activator:" + activator + " has no shell");
            } else {
                // Without a shell the context keeps the SimpleScriptContext default writer, which
                // is standard output.
                context.setWriter(shell.getWriter());
            }

            // Evaluates a small Groovy string with the same context before every script and logs
            // the result, showing whether the log binding resolves.
            log.info("Test:" + scriptEngine.eval("\"Eval test:$log\"", context));
            scriptEngine.eval(contents, context);
        } catch( Exception e ) {
            // Every failure, including script errors, is logged and swallowed, so one bad script
            // does not break the container update.
            log.error("Error evaluating:" + script, e);
        }
    }

    /**
     * Scripts receive this object as actor; it reads component values on demand instead of keeping
     * a copy.
     */
    private class ActivatorImpl implements Activator {

        private Entity entity;
        private BodyPosition bPos;

        public ActivatorImpl( Entity entity ) {
            this.entity = entity;
        }

        @Override
        public EntityId getId() {
            return entity.getId();
        }

        private BodyPosition getBodyPosition() {
            // The BodyPosition is cached after the first lookup that returns one; while it is
            // absent, the lookup repeats on each call.
            if( bPos == null ) {
                bPos = getAt(BodyPosition.class);
            }
            return bPos;
        }

        @Override
        public Vec3d getEyePos() {
            // Ideally the tick moment in between the physics
            Vec3d pos = getPos();

            // For now just feet plus eye-height
            return pos.add(0, 1.5, 0);
        }

        @Override
        public Vec3d getPos() {
            return getBodyPosition().getLastLocation();
        }

        @Override
        public Vec3d getLookDir() {
            // Uses the MovementInput facing rather than the body orientation, so it follows where
            // the player looks, including up and down.
            return getLookOrientation().mult(Vec3d.UNIT_Z);
        }

        @Override
        public Vec3d getDir() {
            return getOrientation().mult(Vec3d.UNIT_Z);
        }

        @Override
        public Quatd getLookOrientation() {
            MovementInput mi = getAt(MovementInput.class);
            if( mi == null ) {
                return null;
            }
            return mi.getFacing();
        }

        @Override
        public Quatd getOrientation() {
            return getBodyPosition().getLastOrientation();
        }

        @Override
        public Iterator<BlockIterator.Intersection> pick() {
            Rayd ray = new Rayd(getEyePos(), getLookDir());
            // The pick ray starts at the eye, follows the look direction and covers 10 units; the
            // iterator returns the block intersections along it.
            return collisionSystem.rayIterator(ray, 10);
        }

        @Override
        public <T extends EntityComponent> T getAt( Class<T> type ) {
            // Reads the current component straight from EntityData by id, not from the container's
            // entity snapshot.
            return ed.getComponent(entity.getId(), type);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + entity.getId() + "]";
        }
    }

    private class ActivatorWrapper {
        private Entity entity;
        private Activator activator;
        /**
         * Starts with every button up and no deltas, so a first input that already holds a button
         * fires that press.
         */
        private ActivationInput lastInput = new ActivationInput((byte)0, 0, 0); // For comparison next update

        public ActivatorWrapper( Entity entity ) {
            this.entity = entity;
            this.activator = new ActivatorImpl(entity);
        }

        public void update( Entity entity ) {
            ActivationInput input = entity.get(ActivationInput.class);
            log.info("update():" + input);

            // Each button triggers only when its state flips, so repeating an identical input runs
            // nothing.
            if( lastInput.isPrimary() != input.isPrimary() ) {
                activatePrimary(activator, input.isPrimary());
            }

            if( lastInput.isPrimaryAlt() != input.isPrimaryAlt() ) {
                activatePrimaryAlt(activator, input.isPrimaryAlt());
            }

            if( lastInput.isSecondary() != input.isSecondary() ) {
                activateSecondary(activator, input.isSecondary());
            }

            if( lastInput.isSecondaryAlt() != input.isSecondaryAlt() ) {
                activateSecondaryAlt(activator, input.isSecondaryAlt());
            }

            // Always send the scrolls, doesn't make sense otherwise
            if( input.getPrimaryDelta() != 0 ) {
                changePrimarySelector(activator, input.getPrimaryDelta());
            }

            if( input.getSecondaryDelta() != 0 ) {
                changeSecondarySelector(activator, input.getSecondaryDelta());
            }

            // Kept both for the next comparison and for release to know which buttons are still
            // down.
            this.lastInput = input;
        }

        /**
         * Sends a release for every button still held and then resets to the all-up state.
         */
        public void release() {
            // Basically unclick everything that is still clicked
            if( lastInput.isPrimary() ) {
                activatePrimary(activator, false);
            }
            if( lastInput.isPrimaryAlt() ) {
                activatePrimaryAlt(activator, false);
            }
            if( lastInput.isSecondary() ) {
                activateSecondary(activator, false);
            }
            if( lastInput.isSecondaryAlt() ) {
                activateSecondaryAlt(activator, false);
            }

            this.lastInput = new ActivationInput((byte)0, 0, 0);
        }


    }

    private class Activators extends EntityContainer<ActivatorWrapper> {

        public Activators( EntityData ed ) {
            super(ed, ActivationInput.class);
        }

        @Override
        public ActivatorWrapper[] getArray() {
            return super.getArray();
        }

        @Override
        protected ActivatorWrapper addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            ActivatorWrapper result = new ActivatorWrapper(e);
            // Processes the entity's first input immediately against the all-up lastInput, so a
            // button held at creation counts as a press.
            updateObject(result, e);
            return result;
        }

        @Override
        protected void updateObject( ActivatorWrapper object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("updateObject(" + e + ")");
            }
            object.update(e);
        }

        @Override
        protected void removeObject( ActivatorWrapper object, Entity e ) {
            log.info("removeObject(" + e + ")");
            // When an entity loses ActivationInput, its held buttons get release calls, which
            // currently only log.
            object.release();
        }
    }
}
