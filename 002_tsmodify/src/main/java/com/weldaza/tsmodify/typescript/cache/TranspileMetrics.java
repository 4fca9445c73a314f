package com.weldaza.tsmodify.typescript.cache;

import com.weldaza.tsmodify.typescript.TranslanguageCompiler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide accounting and diagnostics for the TypeScript transpile step.
 * <ul>
 *   <li>INFO: a <em>single</em> summary line per flush (and one at JVM shutdown), not a line per source file.</li>
 *   <li>DEBUG: per-source-file <code>cache hit/miss</code> lines with timing and source-size details, plus the
 *       slowest files in each summary.</li>
 * </ul>
 */
public final class TranspileMetrics {

    public enum Outcome { HIT, MISS, BYPASS }

    private static final Logger LOGGER = LoggerFactory.getLogger("TS Modify");

    private static final int SLOWEST_FILES = 5;

    /**
     * Guards every counter, the session baselines and SLOWEST.
     */
    private static final Object LOCK = new Object();

    private static long files;

    private static long hits;

    private static long misses;

    private static long bypasses;

    private static long sourceBytes;

    private static long transpileNanos;

    private static long sessionStartNanos;

    private static long compilerCallsAtSessionStart;

    private static final List<FileTiming> SLOWEST = new ArrayList<>();

    static {
        // Starts the first session at class load, so the first summary's wall time runs from here.
        beginSession();
    }

    private TranspileMetrics() {
    }

    private static void beginSession() {
        sessionStartNanos = System.nanoTime();
        compilerCallsAtSessionStart = TranslanguageCompiler.invocationCount();
    }

    /**
     * Records one transpile pipeline invocation and what it cost.
     *
     * @param sourceName the source name of the script
     * @param sourceByteCount byte length of the original (pre-transpile) source
     * @param durationNanos wall time of the invocation
     * @param outcome what the cache contributed
     */
    public static void record(String sourceName, int sourceByteCount, long durationNanos, Outcome outcome) {
        // Called outside the lock; only the first call in the JVM actually adds a hook.
        ShutdownSummary.register();
        // Negative durations count as zero so the totals never decrease.
        long elapsed = Math.max(0L, durationNanos);
        synchronized (LOCK) {
            files++;
            sourceBytes += Math.max(0, sourceByteCount);
            transpileNanos += elapsed;
            switch (outcome) {
                case HIT -> hits++;
                case MISS -> misses++;
                case BYPASS -> bypasses++;
            }
            offer(new FileTiming(sourceName, elapsed));
        }
        if (LOGGER.isDebugEnabled()) {
            // Any outcome other than HIT, including BYPASS, is labelled "cache miss" here.
            LOGGER.debug("TS Modify transpile {} {} ({} bytes) in {} [{}]",
                    outcome == Outcome.HIT ? "cache hit" : "cache miss",
                    sourceName,
                    sourceByteCount,
                    formatDuration(elapsed),
                    TranspilePipelineFingerprint.value());
        }
    }

    /**
     * Logs the summary for the work accumulated since the previous flush (or since class initialization)
     * and resets the accumulators. No-op when nothing was transpiled since the last flush.
     */
    public static void flushSummary(String trigger) {
        String line = summarize(trigger);
        if (!line.isEmpty()) {
            LOGGER.info(line);
        }
    }

    /**
     * Computes and returns the summary line for the work accumulated since the previous flush (or since class
     * initialization), then resets the accumulators. Returns the empty string (without resetting) when nothing
     * was transpiled since the last flush. Slowest-file details are logged at DEBUG level.
     */
    public static String summarize(String trigger) {
        long sessionFiles, sessionHits, sessionMisses, sessionBypasses, sessionBytes;
        long sessionTranspileNanos, sessionWallNanos, compilerCalls;
        List<FileTiming> slowest;
        synchronized (LOCK) {
            // Returning before the reset keeps the old session start, so idle time is counted in
            // the next summary's session time.
            if (files == 0) {
                return "";
            }
            sessionFiles = files;
            sessionHits = hits;
            sessionMisses = misses;
            sessionBypasses = bypasses;
            sessionBytes = sourceBytes;
            sessionTranspileNanos = transpileNanos;
            // Snapshot and reset happen in one locked block, so a concurrent record lands wholly
            // in this summary or wholly in the next.
            sessionWallNanos = Math.max(0L, System.nanoTime() - sessionStartNanos);
            // Compiler calls are a delta since the session began, floored at zero.
            compilerCalls = Math.max(0L, TranslanguageCompiler.invocationCount() - compilerCallsAtSessionStart);
            slowest = new ArrayList<>(SLOWEST);
            resetLocked();
        }
        // Formatted outside the lock. With 3 hits out of 10 files this reads "cache 3/10 hit".
        String line = String.format(Locale.ROOT,
                "[TS Modify] transpiled %d TypeScript file(s) in %s (session %s, cache %d/%d hit, Translanguage, %d compiler call(s), %s source, trigger: %s)",
                sessionFiles,
                formatDuration(sessionTranspileNanos),
                formatDuration(sessionWallNanos),
                sessionHits,
                sessionFiles,
                compilerCalls,
                formatBytes(sessionBytes),
                trigger);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[TS Modify] transpile wall time {} across {} cached attempt(s) ({} miss, {} bypass){}",
                    formatDuration(sessionTranspileNanos), sessionFiles, sessionMisses, sessionBypasses, slowestSummary(slowest));
        }
        return line;
    }

    /** Clears every accumulator. */
    public static void reset() {
        synchronized (LOCK) {
            resetLocked();
        }
    }

    private static void resetLocked() {
        files = 0;
        hits = 0;
        misses = 0;
        bypasses = 0;
        sourceBytes = 0;
        transpileNanos = 0;
        SLOWEST.clear();
        // A reset also restarts the session clock and the compiler-call baseline.
        beginSession();
    }

    /**
     * Keeps at most five entries: adding a sixth sorts the list slowest-first and drops the rest.
     * Below six the list stays unsorted, which is why slowestSummary sorts again.
     */
    private static void offer(FileTiming timing) {
        SLOWEST.add(timing);
        if (SLOWEST.size() <= SLOWEST_FILES) {
            return;
        }
        SLOWEST.sort(Comparator.comparingLong(FileTiming::durationNanos).reversed());
        SLOWEST.subList(SLOWEST_FILES, SLOWEST.size()).clear();
    }

    private static String slowestSummary(List<FileTiming> slowest) {
        if (slowest.isEmpty()) {
            return "";
        }
        // Sorts the copy taken under the lock, not SLOWEST itself.
        slowest.sort(Comparator.comparingLong(FileTiming::durationNanos).reversed());
        StringBuilder text = new StringBuilder("; slowest: ");
        for (int i = 0; i < slowest.size() && i < SLOWEST_FILES; i++) {
            if (i > 0) {
                text.append(", ");
            }
            FileTiming timing = slowest.get(i);
            text.append(timing.sourceName()).append(' ').append(formatDuration(timing.durationNanos()));
        }
        return text.toString();
    }

    static String formatDuration(long nanos) {
        // 250_000 ns gives "0.25 ms", 12_400_000 ns gives "12 ms" and 1_500_000_000 ns gives "1.50
        // s". Rounding can print "1000 ms" for values just below one second.
        if (nanos < 1_000_000L) {
            return String.format(Locale.ROOT, "%.2f ms", nanos / 1_000_000d);
        }
        if (nanos < 1_000_000_000L) {
            return String.format(Locale.ROOT, "%d ms", Math.round(nanos / 1_000_000d));
        }
        return String.format(Locale.ROOT, "%.2f s", nanos / 1_000_000_000d);
    }

    static String formatBytes(long bytes) {
        // 1023 gives "1023 B", 1536 gives "1.5 KiB" and 3_145_728 gives "3.0 MiB".
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024d);
        }
        return String.format(Locale.ROOT, "%.1f MiB", bytes / (1024d * 1024d));
    }

    private record FileTiming(String sourceName, long durationNanos) {
    }

    /**
     * JVM shutdown hook holder registering {@link #flushSummary(String)} with the {@code jvm shutdown}
     * trigger. It is registered lazily on the first recorded file (via {@link #record}), so runs that
     * never record anything add no hook and no output.
     */
    static final class ShutdownSummary {

        private static final AtomicBoolean REGISTERED = new AtomicBoolean();

        private ShutdownSummary() {
        }

        static void register() {
            // The flag stays set even if registration fails below, so there is never a retry.
            if (!REGISTERED.compareAndSet(false, true)) {
                return;
            }
            try {
                Runtime.getRuntime().addShutdownHook(new Thread(ShutdownSummary::runQuietly, "tsmodify-transpile-metrics"));
            } catch (IllegalStateException | SecurityException ex) {
                // Shutdown already in progress or a restricted runtime.
                LOGGER.debug("Could not register the TS Modify transpile metrics shutdown hook", ex);
            }
        }

        private static void runQuietly() {
            // Every Throwable is swallowed so the hook never prints a trace during shutdown.
            try {
                flushSummary("jvm shutdown");
            } catch (Throwable ignored) {
            }
        }
    }
}
