// Stand-in for the com.simsilica.fsm state machine library, which no registry serves.
// Written from this project's callers; only the members they use.
package com.simsilica.fsm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  A state machine with states of type S and transitions of type T.
 *  Default transitions apply from any state unless a state adds its own
 *  transition for the same trigger.
 */
public class StateMachine<S, T> {

    private Map<S, State> states = new HashMap<>();
    private Map<T, S> defaultTransitions = new HashMap<>();
    private Set<T> terminations = new HashSet<>();
    private S start;
    private State current;

    public void addDefaultTermination( T transition ) {
        terminations.add(transition);
    }

    public void addDefaultTransition( T transition, S target ) {
        defaultTransitions.put(transition, target);
    }

    public void setStart( S start ) {
        this.start = start;
    }

    public State getState( S id ) {
        return states.computeIfAbsent(id, State::new);
    }

    public void start() {
        enter(getState(start));
    }

    /**
     *  Runs the current state's exit actions then the target's enter actions.
     *  A termination leaves no current state; a trigger with no transition
     *  does nothing.
     */
    public void trigger( T transition ) {
        if( current == null ) {
            return;
        }
        S target = current.transitions.get(transition);
        if( target == null ) {
            target = defaultTransitions.get(transition);
        }
        if( target == null && !terminations.contains(transition) ) {
            return;
        }
        current.exit.forEach(Runnable::run);
        current = null;
        if( target != null ) {
            enter(getState(target));
        }
    }

    private void enter( State state ) {
        current = state;
        state.enter.forEach(Runnable::run);
    }

    public class State {
        private final S id;
        private final Map<T, S> transitions = new HashMap<>();
        private final List<Runnable> enter = new ArrayList<>();
        private final List<Runnable> exit = new ArrayList<>();

        private State( S id ) {
            this.id = id;
        }

        public State addTransition( T transition, S target ) {
            transitions.put(transition, target);
            return this;
        }

        public State onEnter( Runnable action ) {
            enter.add(action);
            return this;
        }

        public State onExit( Runnable action ) {
            exit.add(action);
            return this;
        }

        @Override
        public String toString() {
            return "State[" + id + "]";
        }
    }
}
