// Stand-in for KubeJS's Rhino fork: its Context, running on Mozilla Rhino with the fork's members the mod calls.
package dev.latvian.mods.rhino;

import dev.latvian.mods.rhino.util.wrap.TypeWrapperFactory;
import dev.latvian.mods.rhino.util.wrap.TypeWrappers;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ScriptStackElement;

public class Context extends org.mozilla.javascript.Context {
    protected Context(Factory factory) {
        super(factory);
        // Compiled, so a script's frames carry its file and line in Java stack traces, where the mod's
        // error reporter finds the failing line of a TypeScript module.
        setOptimizationLevel(0);
        setLanguageVersion(VERSION_ES6);
    }

    public TypeWrappers getTypeWrappers() {
        return ((Factory) getFactory()).typeWrappers;
    }

    /** The registered type wrapper for the target type, else Rhino's own conversion. */
    public static Object jsToJava(Context cx, Object from, Class<?> target) {
        TypeWrapperFactory<?> wrapper = cx.getTypeWrappers().getWrapperFactory(target);
        return wrapper != null ? wrapper.wrap(cx, from) : jsToJava(from, target);
    }

    /** The script file and (in lineNumber[0]) the line that is running now, or null outside scripts. */
    public static String getSourcePositionFromStack(Context cx, int[] lineNumber) {
        for (ScriptStackElement element : new EvaluatorException("").getScriptStack()) {
            lineNumber[0] = element.lineNumber;
            return element.fileName;
        }
        return null;
    }

    /** Calls a function with a context entered on this thread, one call at a time. */
    public synchronized Object callSync(Callable callable, Scriptable scope, Scriptable thisObj, Object[] args) {
        return getFactory().call(cx -> callable.call(cx, scope, thisObj, args));
    }

    /** Makes the fork's contexts; they share one set of type wrappers. */
    public static final class Factory extends ContextFactory {
        private final TypeWrappers typeWrappers = new TypeWrappers();

        @Override
        protected org.mozilla.javascript.Context makeContext() {
            return new Context(this);
        }
    }
}
