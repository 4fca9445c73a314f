package com.weldaza.transpiler;

import java.util.Objects;

/**
 * Base class for synchronous transpilation sessions.
 *
 * <p>A concrete subclass represents one or more compilation phases and must
 * advance this class one valid transition at a time. Sessions are single use:
 * successful execution reaches {@link State#COMPLETED}, while diagnostics or an
 * exception reaches {@link State#FAILED}.
 */
public abstract class AbstractCompilation {
    /** Lifecycle of a single-use compilation session. */
    public enum State {
        /** The session has been constructed and has not started. */
        CREATED,

        /** Source has been parsed. */
        PARSED,

        /** Syntax transformations are complete. */
        TRANSFORMED,

        /** Compilation finished successfully. */
        COMPLETED,

        /** Compilation ended with diagnostics or an uncaught failure. */
        FAILED
    }

    /**
     * Volatile so that state() can read the latest value without taking the lock that execute()
     * holds.
     */
    private volatile State state = State.CREATED;
    /**
     * Read and written only inside the synchronized execute(), so it needs no volatile.
     */
    private boolean executed;
    protected final String sourceName;
    protected final String source;

    protected AbstractCompilation(String sourceName, String source) {
        this.sourceName = Objects.requireNonNull(sourceName);
        this.source = Objects.requireNonNull(source);
    }

    /** Returns the current lifecycle state. */
    public final State state() { return state; }

    /**
     * Moves the session from {@code expected} to {@code next}.
     *
     * <p>The valid transitions are CREATED to PARSED, PARSED to TRANSFORMED,
     * and TRANSFORMED to COMPLETED. Any skipped, repeated, or reverse movement
     * is rejected.
     *
     * @param expected the state that the caller believes is current
     * @param next the next state to enter
     * @throws IllegalStateException if the session is not in {@code expected}
     *     or the requested transition is not allowed
     */
    protected final void transition(State expected, State next) {
        // The current state is checked before legality, so a stale caller gets the "Expected"
        // message even when the pair itself is legal.
        if (state != expected) throw new IllegalStateException("Expected " + expected + ", was " + state);
        // FAILED is never a legal target here. Only execute() sets it, and it does so directly.
        boolean legal = (expected == State.CREATED && next == State.PARSED)
                || (expected == State.PARSED && next == State.TRANSFORMED)
                || (expected == State.TRANSFORMED && next == State.COMPLETED);
        if (!legal) throw new IllegalStateException("Invalid compilation transition: " + expected + " -> " + next);
        state = next;
    }

    /**
     * Executes this single-use compilation session.
     *
     * <p>A diagnostic result marks the session {@link State#FAILED}; diagnostics
     * are not rethrown as exceptions. If execution throws a failure, the session
     * is marked failed and remains permanently spent.
     *
     * @return the transpilation result produced by {@link #compile()}
     * @throws IllegalStateException if the session has already been executed
     * @throws RuntimeException propagates unexpected failures from concrete
     *     compiler code
     * @throws Error propagates severe failures from concrete compiler code
     */
    public final synchronized TranspileResult execute() {
        if (executed) throw new IllegalStateException("Compilation sessions are single use");
        // Set before compile() runs, so a throwing compile() still spends the session. Because the
        // monitor is reentrant, a call to execute() from inside compile() reaches the check above
        // and is rejected.
        executed = true;
        try {
            TranspileResult result = compile();
            // A successful result needs compile() to have reached TRANSFORMED. Otherwise
            // transition() throws, the catch below marks the session FAILED, and the exception is
            // rethrown. A failing result sets FAILED from whatever state was reached.
            if (result.successful()) transition(State.TRANSFORMED, State.COMPLETED); else state = State.FAILED;
            return result;
        } catch (RuntimeException | Error error) {
            state = State.FAILED;
            throw error;
        }
    }

    /**
     * Performs the phase-specific compilation work.
     *
     * <p>Implementations are called only from {@link #execute()} and must not
     * call it. They must leave the state unchanged or move it forward only to
     * PARSED or TRANSFORMED; the object controls terminal completion/failure.
     *
     * @return diagnostics-bearing result from this compilation
     */
    protected abstract TranspileResult compile();
}
