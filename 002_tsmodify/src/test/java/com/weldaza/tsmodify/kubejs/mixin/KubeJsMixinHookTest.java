/*
 * Exercises the script-driven bytecode hooks inside this JVM. Rules go straight into
 * KubeJsMixinRuleRegistry. testgame.Machine's compiled bytes are read with ASM, transformed by the
 * registry, written back with computed frames, defined in a fresh class loader, and called by
 * reflection. The registry is static state shared by every test: clearRules empties it after each
 * one, and tests that patch more than once clear it in between. The other tests check refusals:
 * registration outside the first startup load, bad targets and disallowed cancels, and the
 * retransform check against a proxied Instrumentation.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import static com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinHook.AFTER;
import static com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinHook.BEFORE;
import static com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinHook.MODIFY_ARG;
import static com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinHook.MODIFY_ARGS;
import static com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinHook.MODIFY_RETURN_VALUE;
import static com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinHook.MODIFY_VARIABLE;
import static com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinHook.REDIRECT;
import static com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinHook.REPLACE;
import static com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinRuleRegistry.registerForTesting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinInstructionTarget.Invoke;
import com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinInstructionTarget.Variable;
import com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinInstructionTarget.VariableAccess;

import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

import testgame.Machine;

class KubeJsMixinHookTest {
    private static final String MACHINE = "testgame.Machine";
    private static final String POWER = "(I)I";
    private static final String LABEL = "(Ljava/lang/String;J)Ljava/lang/String;";
    private static final String TOTAL = "(II)I";
    /**
     * Target for the Math.max(int, int) call inside total. For MODIFY_ARG a last value of 1 is
     * accepted and 2 is refused, matching max's two arguments.
     */
    private static final Invoke MAX = new Invoke("java.lang.Math", "max", "(II)I", 0, 1);

    @AfterEach
    void clearRules() {
        // Without this, rules from one test would still be applied by the next test's patch.
        KubeJsMixinRuleRegistry.clear();
    }

    @Test
    void wholeMethodHooksCancelReplaceAndChangeArgumentsAndReturnValues() throws Throwable {
        List<Object> returned = new ArrayList<>();
        // Cancellable before hook: power(-3) returns -1 without running the body, and the after
        // hook never sees that call.
        registerForTesting(MACHINE, "power", POWER, BEFORE, true, ci -> {
            if ((Integer) ci.getArgument(0) < 0) {
                ci.cancel(-1);
            }
        });
        registerForTesting(MACHINE, "power", POWER, AFTER, false, ci -> returned.add(ci.getReturnValue()));
        // Script numbers arrive as doubles.
        registerForTesting(MACHINE, "label", LABEL, MODIFY_ARGS, false, ci -> {
            ci.setArgument(0, "x");
            // 5.0 is converted to the long parameter, so label prints 5, not 5.0.
            ci.setArgument(1, 5.0);
        });
        registerForTesting(MACHINE, "label", LABEL, MODIFY_RETURN_VALUE, false,
                ci -> ci.setReturnValue(ci.getReturnValue() + "!"));
        registerForTesting(MACHINE, "total", TOTAL, REPLACE, false,
                ci -> ci.setReturnValue((Integer) ci.getArgument(0) * 100.0));
        // Five rules, all on one class: patch asserts that the registry reports each of them
        // applied.
        Class<?> machine = patch(5);

        assertEquals(-1, call(machine, "power", -3));
        assertEquals(20, call(machine, "power", 2));
        // The cancelled call returned before the after hook.
        assertEquals(List.of(20), returned);
        // MODIFY_ARGS turns the call into label('x', 5), and the return hook extends its 'x#5' to
        // 'x#5!'.
        assertEquals("x#5!", call(machine, "label", "a", 1L));
        // REPLACE skips the body: 4 * 100.0 comes back as the int 400, and the 9 is ignored.
        assertEquals(400, call(machine, "total", 4, 9));
    }

    @Test
    void instructionHooksRedirectACallAndChangeACallArgumentAndALocal() throws Throwable {
        List<Object> seen = new ArrayList<>();
        registerForTesting(MACHINE, "total", TOTAL, REDIRECT, false, new Invoke("java.lang.Math", "max", "(II)I", 0, -1),
                ci -> ci.setReturnValue((Integer) ci.getInstructionArguments()[0] * 3));
        // The max call's first argument is 2 + 3 = 5 here, so the hook's 5 * 3 = 15 replaces max's
        // result.
        assertEquals(15, call(patch(1), "total", 2, 3));
        // Each patch starts from the original bytes, so clearing keeps only the next rule and lets
        // patch(1) count exactly that one.
        KubeJsMixinRuleRegistry.clear();

        registerForTesting(MACHINE, "total", TOTAL, MODIFY_ARG, false, MAX, ci -> ci.setValue(50));
        // Setting max's second argument to 50 makes total(2, 3) return 50.
        assertEquals(50, call(patch(1), "total", 2, 3));
        KubeJsMixinRuleRegistry.clear();

        // Slot 2 of the static total(int, int) is its local "sum": doubled when stored, plus one when read.
        registerForTesting(MACHINE, "total", TOTAL, MODIFY_VARIABLE, false, new Variable(2, "I", VariableAccess.STORE, 0),
                ci -> {
                    seen.add(ci.getValue());
                    ci.setValue((Integer) ci.getValue() * 2);
                });
        registerForTesting(MACHINE, "total", TOTAL, MODIFY_VARIABLE, false,
                new Variable(2, "I", VariableAccess.fromScriptValue("load"), 0), ci -> {
                    seen.add(ci.getValue());
                    ci.setValue((Integer) ci.getValue() + 1);
                });
        // The store hook sees 5 and writes 10; the load hook reads 10 and passes on 11, which
        // total returns. seen keeps 5 and 10 in that order.
        assertEquals(11, call(patch(2), "total", 2, 3));
        assertEquals(List.of(5, 10), seen);
    }

    @Test
    void aRuleIsInjectedOnceAndARuleThatCannotApplyChangesNothing() throws Throwable {
        List<Object> receivers = new ArrayList<>();
        registerForTesting(MACHINE, "power", POWER, BEFORE, false, ci -> receivers.add(ci.getReceiver()));
        registerForTesting(MACHINE, "missing", POWER, BEFORE, false, ci -> receivers.add("missing"));
        registerForTesting(MACHINE, "total", TOTAL, MODIFY_ARG, false,
                new Invoke("java.lang.Math", "min", "(II)I", 0, 0), ci -> ci.setValue(0));
        ClassNode node = read(machineBytes());
        // Only the power rule applies: Machine has no method named missing, and total never calls
        // Math.min, so those rules are skipped without error.
        assertEquals(1, KubeJsMixinRuleRegistry.transform(MACHINE, node));
        // A retransformation starts from the bytes the class was defined with, the rule already in them.
        ClassNode again = read(write(node));
        // A count of zero is what keeps the hook from running twice per call, which the receivers
        // count below confirms.
        assertEquals(0, KubeJsMixinRuleRegistry.transform(MACHINE, again));
        Class<?> machine = define(write(again));

        assertEquals(30, call(machine, "power", 3));
        assertEquals(1, receivers.size());
        // The receiver is the instance that call created, of the patched class.
        assertTrue(machine.isInstance(receivers.get(0)));
        // total still returns 5 for 2 and 3, so the unmatched min rule changed nothing.
        assertEquals(5, call(machine, "total", 2, 3));
    }

    @Test
    void registrationsOutsideTheFirstStartupLoadBadTargetsAndUnallowedCancelsAreRefused() throws Throwable {
        KubeJsMixinCallback nothing = ci -> { };
        // Registering needs the startup manager; a server manager is refused even for a plain
        // before hook.
        assertThrows(IllegalStateException.class,
                () -> new KubeJsMixinApi(new ScriptManager(ScriptType.SERVER)).before(MACHINE, "power", POWER, nothing));
        ScriptManager reloaded = new ScriptManager(ScriptType.STARTUP);
        reloaded.canListenEvents = true;
        reloaded.firstLoad = false;
        // A startup manager that may listen to events but is past its first load is refused too.
        assertThrows(IllegalStateException.class,
                () -> new KubeJsMixinApi(reloaded).after(MACHINE, "power", POWER, nothing));

        // Refused targets: a slash-separated class name, a constructor, a descriptor with no
        // return type, one with dots, and classes from the JDK, this mod, KubeJS,
        // org.mozilla.javascript and ModLauncher.
        String[][] badTargets = {
                {"testgame/Machine", "power", POWER}, {MACHINE, "<init>", "()V"}, {MACHINE, "power", "(I)"},
                {MACHINE, "power", "(Ljava.lang.String;)I"}, {"java.util.ArrayList", "size", "()I"},
                {"com.weldaza.tsmodify.TsModify", "power", POWER}, {"dev.latvian.mods.kubejs.KubeJS", "init", "()V"},
                {"org.mozilla.javascript.Context", "exit", "()V"}, {"cpw.mods.modlauncher.Launcher", "environment", "()V"}};
        for (String[] target : badTargets) {
            assertThrows(IllegalArgumentException.class,
                    () -> registerForTesting(target[0], target[1], target[2], BEFORE, false, nothing), target[0]);
        }
        // Also refused: a cancellable after hook, a return value change on a void method, argument
        // index 2 on a two-argument call, and REDIRECT with no instruction target.
        assertThrows(IllegalArgumentException.class, () -> registerForTesting(MACHINE, "power", POWER, AFTER, true, nothing));
        assertThrows(IllegalArgumentException.class,
                () -> registerForTesting(MACHINE, "total", "(II)V", MODIFY_RETURN_VALUE, false, nothing));
        assertThrows(IllegalArgumentException.class, () -> registerForTesting(MACHINE, "total", TOTAL, MODIFY_ARG, false,
                new Invoke("java.lang.Math", "max", "(II)I", 0, 2), nothing));
        assertThrows(IllegalArgumentException.class, () -> registerForTesting(MACHINE, "total", TOTAL, REDIRECT, false, nothing));
        assertThrows(IllegalArgumentException.class, () -> VariableAccess.fromScriptValue("peek"));

        // A cancel from a non-cancellable hook passes registration and patching, and fails only
        // when the method runs.
        registerForTesting(MACHINE, "power", POWER, BEFORE, false, KubeJsMixinInvocation::cancel);
        Class<?> machine = patch(1);
        assertThrows(IllegalStateException.class, () -> call(machine, "power", 1));
    }

    @Test
    void aLoadedTargetIsRetransformedOnlyWhenTheAgentCanRetransform() {
        for (boolean supported : new boolean[] {true, false}) {
            // The proxy answers true for isModifiableClass and the loop's value for every other
            // method, so only retransform support differs between the two rounds.
            KubeJsMixinRetransform.setInstrumentationForTesting((Instrumentation) Proxy.newProxyInstance(
                    Instrumentation.class.getClassLoader(), new Class<?>[] {Instrumentation.class},
                    (proxy, method, arguments) -> method.getName().equals("isModifiableClass") || supported));
            assertEquals(supported, KubeJsMixinRetransform.canRetransform(MACHINE, Machine.class));
        }
        KubeJsMixinRetransform.setInstrumentationForTesting(null);
        // The setter is static, so resetting it to null also leaves no proxy behind for later
        // tests.
        assertFalse(KubeJsMixinRetransform.canRetransform(MACHINE, Machine.class));
    }

    /**
     * Reads the compiled bytes afresh, transforms them with the registry's current rules, asserts
     * how many applied, and defines the result.
     */
    private static Class<?> patch(int appliedRules) throws Exception {
        ClassNode node = read(machineBytes());
        assertEquals(appliedRules, KubeJsMixinRuleRegistry.transform(MACHINE, node));
        return define(write(node));
    }

    private static byte[] machineBytes() throws Exception {
        // The resource is resolved next to Machine in its package, giving the bytes as compiled,
        // before any hook.
        try (InputStream in = Machine.class.getResourceAsStream("Machine.class")) {
            return in.readAllBytes();
        }
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flags 0 read the whole class, code and debug info included.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    private static byte[] write(ClassNode node) {
        // COMPUTE_FRAMES recomputes the stack map frames, which injected code would otherwise
        // leave stale.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** A loader of its own per patched copy; the copy reaches this test's registry through the parent. */
    private static Class<?> define(byte[] bytes) {
        // Defining a class named testgame.Machine works even though that class is already loaded,
        // because each copy gets a new loader.
        return new ClassLoader(KubeJsMixinHookTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(MACHINE, bytes, 0, bytes.length);
            }
        }.define();
    }

    private static Object call(Class<?> machine, String name, Object... arguments) throws Throwable {
        // Takes the first public method with the name, without telling overloads apart. For
        // non-static methods it builds an instance with the no-argument constructor.
        Method method = Arrays.stream(machine.getMethods()).filter(candidate -> candidate.getName().equals(name))
                .findFirst().orElseThrow();
        try {
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null
                    : machine.getConstructor().newInstance(), arguments);
        } catch (InvocationTargetException failure) {
            // Unwrapping lets assertThrows see the hook's own exception, such as the
            // IllegalStateException from a refused cancel.
            throw failure.getCause();
        }
    }
}
