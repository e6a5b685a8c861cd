/*
 * Runs the game in-process for tests. The constructor starts Main on HeadlessDisplay, attaches a
 * frame-counting state and waits until MapViewState is initialized, then 30 frames more. Tests
 * reach the game through call and run, which queue work on the update thread and wait for it, and
 * pace themselves with frames, which polls the counter. Input helpers queue raw events in
 * HeadlessDisplay, whose key input hands them to the input manager's listener when polled. find,
 * texts, hud and click read and drive the Lemur GUI under the gui node.
 */
package zenratia;

import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppState;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.dummy.DummyKeyInput;
import com.jme3.input.dummy.DummyMouseInput;
import com.jme3.input.event.InputEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.system.NullContext;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Label;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import zenratia.client.net.HostedGameState;
import zenratia.client.view.MapViewState;
import zenratia.net.server.GameSessionHostedService;

/**
 *  The game as Main starts it, in a headless application at 60 frames a
 *  second, with input fed in as the input devices would.  The context is
 *  jME's headless one, reported as a display: Lemur sets up no input
 *  handling for a headless application.
 */
public class GameHarness implements AutoCloseable {

    public final Main app = new Main();
    /**
     * Incremented once per update by the state attached in the constructor and read from the test
     * thread, hence atomic.
     */
    private final AtomicLong frameCount = new AtomicLong();

    public GameHarness() throws Exception {
        AppSettings settings = new AppSettings(true);
        settings.setResolution(1600, 900);
        settings.setAudioRenderer(null);
        settings.setFrameRate(60);
        // jME creates its context from this class instead of opening a native window.
        settings.setCustomRenderer(HeadlessDisplay.class);
        app.setSettings(settings);
        app.setShowSettings(false);
        // The context runs the game on its own thread, so the loop below waits for the states to
        // come up.
        app.start(JmeContext.Type.Display);
        run(() -> app.getStateManager().attach(new AbstractAppState() {
            @Override
            public void update( float tpf ) {
                frameCount.incrementAndGet();
            }
        }));
        // The map view is the last state to come up
        while( !call(() -> state(MapViewState.class) != null && state(MapViewState.class).isInitialized()) ) {
            Thread.sleep(20);
        }
        frames(30);
    }

    public <T> T call( Callable<T> task ) throws Exception {
        // get blocks the caller until the task has run on the update thread. A failure in the task
        // comes back wrapped in an ExecutionException.
        return app.enqueue(task).get();
    }

    public void run( Runnable task ) throws Exception {
        // Wraps the Runnable as a Callable returning null so it gets the same wait.
        call(() -> {
            task.run();
            return null;
        });
    }

    public void frames( int count ) throws Exception {
        // Counts from the frame count now, e.g. at 100, frames(8) returns once the count reaches
        // 108.
        long end = frameCount.get() + count;
        while( frameCount.get() < end ) {
            Thread.sleep(1);
        }
    }

    public <T extends AppState> T state( Class<T> type ) {
        return app.getStateManager().getState(type);
    }

    public GameSessionHostedService server() {
        return state(HostedGameState.class).getSession();
    }

    public EntityData ed() {
        return state(HostedGameState.class).getSystems().get(EntityData.class);
    }

    public EntityId avatar() {
        return server().getAvatar();
    }

    /**
     *  Queues the events for the next input update, then waits for the game
     *  to act on them.
     */
    private void send( InputEvent... events ) throws Exception {
        for( InputEvent event : events ) {
            // Milliseconds times 1,000,000 give a stamp in nanoseconds.
            event.setTime(System.currentTimeMillis() * 1000000);
            ((HeadlessDisplay)app.getContext()).events.add(event);
        }
        // Eight frames cover the poll on the next update and the states acting on the events.
        frames(8);
    }

    public void key( int keyCode, boolean down ) throws Exception {
        // A '\0' character marks a pure key event, and the last false says it is not a repeat.
        send(new KeyInputEvent(keyCode, '\0', down, false));
    }

    public void press( int keyCode ) throws Exception {
        // Each half waits eight frames, so a press takes sixteen.
        key(keyCode, true);
        key(keyCode, false);
    }

    /**
     *  Types the text as the window reports it: a key event and a separate
     *  character event for each key.
     */
    public void type( String text ) throws Exception {
        for( char c : text.toCharArray() ) {
            // Finds the key code through the KeyInput constant's name, e.g. 'r' gives KEY_R. A
            // character with no such constant, such as a space, throws NoSuchFieldException.
            int code = KeyInput.class.getField("KEY_" + Character.toUpperCase(c)).getInt(null);
            // Key down, character down, character up, key up, all queued together and followed by
            // one wait.
            send(new KeyInputEvent(code, '\0', true, false), new KeyInputEvent(KeyInput.KEY_UNKNOWN, c, true, false),
                 new KeyInputEvent(KeyInput.KEY_UNKNOWN, c, false, false), new KeyInputEvent(code, '\0', false, false));
        }
    }

    public void mouseButton( int button, boolean down ) throws Exception {
        // 800, 450 is the middle of the 1600 by 900 resolution set above.
        send(new MouseButtonEvent(button, down, 800, 450));
    }

    /**
     *  One notch of the wheel is 120, as the window reports it.
     */
    public void mouseMove( int dx, int dy, int wheel ) throws Exception {
        // The wheel total stays 0 and only its delta is sent.
        send(new MouseMotionEvent(800, 450, dx, dy, 0, wheel));
    }

    public <T extends Spatial> List<T> find( Spatial root, Class<T> type ) {
        List<T> result = new ArrayList<>();
        collect(root, type, result);
        return result;
    }

    /**
     * Depth first, each parent before its children, so results follow scene order.
     */
    private static <T extends Spatial> void collect( Spatial s, Class<T> type, List<T> result ) {
        if( type.isInstance(s) ) {
            result.add(type.cast(s));
        }
        if( s instanceof Node ) {
            for( Spatial child : ((Node)s).getChildren() ) {
                collect(child, type, result);
            }
        }
    }

    public List<String> texts() {
        List<String> result = new ArrayList<>();
        for( Label label : find(app.getGuiNode(), Label.class) ) {
            result.add(label.getText());
        }
        return result;
    }

    /**
     *  Returns the shown text that follows the label with the name, as the
     *  debug HUD shows its values.
     */
    public String hud( String name ) {
        List<String> texts = texts();
        // Label texts carry the colon and space, e.g. for "Pos" it finds "Pos: " and returns the
        // next text.
        return texts.get(texts.indexOf(name + ": ") + 1);
    }

    public void click( String buttonText ) throws Exception {
        // Runs on the update thread. orElseThrow makes the call fail if no button has that text,
        // and only the first match is clicked.
        run(() -> find(app.getGuiNode(), Button.class).stream().filter(b -> b.getText().equals(buttonText))
                                    .findFirst().orElseThrow().click());
        frames(3);
    }

    @Override
    public void close() {
        // true makes the call wait until the app has stopped.
        app.stop(true);
    }

    /**
     *  Hands the queued events to the input manager when it polls the
     *  keyboard, as a window's input devices do.
     */
    public static class HeadlessDisplay extends NullContext {
        /**
         * Filled on the test thread and drained on the update thread, hence a concurrent queue.
         */
        private final Queue<InputEvent> events = new ConcurrentLinkedQueue<>();
        private final MouseInput mouse = new DummyMouseInput();
        /**
         * Key polling delivers every event, mouse ones included, so the dummy mouse never reports
         * any.
         */
        private final KeyInput keys = new DummyKeyInput() {
            private RawInputListener listener;

            @Override
            public void setInputListener( RawInputListener listener ) {
                this.listener = listener;
            }

            @Override
            public void update() {
                // Drains everything queued, so events sent together reach the listener in one
                // update, in order. Any event that is neither a key nor a button event is cast as
                // mouse motion.
                for( InputEvent e; (e = events.poll()) != null; ) {
                    if( e instanceof KeyInputEvent ) {
                        listener.onKeyEvent((KeyInputEvent)e);
                    } else if( e instanceof MouseButtonEvent ) {
                        listener.onMouseButtonEvent((MouseButtonEvent)e);
                    } else {
                        listener.onMouseMotionEvent((MouseMotionEvent)e);
                    }
                }
            }
        };

        @Override
        public Type getType() {
            return Type.Display;
        }

        @Override
        public KeyInput getKeyInput() {
            return keys;
        }

        @Override
        public MouseInput getMouseInput() {
            return mouse;
        }
    }
}
