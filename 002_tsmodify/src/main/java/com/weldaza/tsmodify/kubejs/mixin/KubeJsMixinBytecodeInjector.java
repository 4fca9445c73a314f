/*
 * Rewrites an ASM ClassNode in place. inject walks one class's rules, skips any whose id string is
 * already present, finds the target method and lets injectRule add instructions for the rule's
 * hook kind. The added code pushes a shared context through context(), calls the
 * KubeJsMixinRuntime method named after the hook, then discards, unboxes or branches on what comes
 * back. Two pieces of state last for one pass: a snapshot of each method's original instructions
 * and one head label per method. New locals come from raising maxLocals.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.kubejs.KubeJS;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Patches method bodies so they call {@link KubeJsMixinRuntime} with the rule id, the receiver and
 * the boxed arguments, and act on what it returns. Only instructions and local slots are added, never
 * fields or methods, because retransformation refuses those; the class writers recompute frames.
 */
final class KubeJsMixinBytecodeInjector {
    /**
     * Internal, slash-separated names, the form that method and type instructions need.
     */
    private static final String RUNTIME = Type.getInternalName(KubeJsMixinRuntime.class);
    private static final String RESULT = Type.getInternalName(KubeJsMixinRuntimeResult.class);
    private static final String OBJECT = "java/lang/Object";
    /** Every entry point starts with (rule id, receiver, arguments). */
    private static final String CONTEXT = "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;";
    /**
     * Type of the object returned by the cancellableBefore, replace and redirect entry points;
     * ifApplied reads it through isApplied and getReturnValue.
     */
    private static final String RESULT_DESCRIPTOR = "L" + RESULT + ";";

    private KubeJsMixinBytecodeInjector() {
    }

    /**
     * Returns how many rules were newly injected. Rules skipped as already present, and rules
     * whose method or instruction is not found, are not counted; rules apply in list order.
     */
    static int inject(ClassNode targetNode, List<AbstractKubeJsMixinRule> rules) {
        Objects.requireNonNull(targetNode, "KubeJS mixin target class node cannot be null");
        // Hooks only act on the instructions the method had before this pass, so a later rule never
        // matches a return or call that an earlier rule added.
        Map<MethodNode, Set<AbstractInsnNode>> originals = new HashMap<>();
        // One label per method marks the end of the head code, so all head hooks of a method land
        // in the same place.
        Map<MethodNode, LabelNode> headEnds = new HashMap<>();
        int applied = 0;
        for (AbstractKubeJsMixinRule rule : rules) {
            // A retransformation starts from the bytes the class was defined with, which already
            // hold the rules injected when it was first loaded.
            if (isInjected(targetNode, rule.id())) {
                continue;
            }
            MethodNode method = findMethod(targetNode, rule.methodName(), rule.methodDescriptor());
            if (method == null) {
                reportNotApplied(rule, "the class has no method with a body by that name and descriptor");
                continue;
            }
            // The snapshot is taken the first time this pass touches a method, before any rule has
            // changed it.
            Set<AbstractInsnNode> original = originals.computeIfAbsent(method,
                    node -> new HashSet<>(Arrays.asList(node.instructions.toArray())));
            if (injectRule(method, original, headEnds, rule)) {
                applied++;
            }
        }
        return applied;
    }

    private static boolean injectRule(MethodNode method, Set<AbstractInsnNode> original,
                                      Map<MethodNode, LabelNode> headEnds, AbstractKubeJsMixinRule rule) {
        // Return type of the patched method; it picks the return opcode and the unboxing of a
        // script value.
        Type returnType = Type.getReturnType(method.desc);
        switch (rule.hook()) {
            case BEFORE -> {
                InsnList code = context(method, rule);
                if (rule.cancellable()) {
                    // The context is consumed and one result object is left; returnIfApplied then
                    // either returns the script's value or pops the result and falls through to
                    // the original body.
                    code.add(runtimeCall("cancellableBefore", CONTEXT + ")" + RESULT_DESCRIPTOR));
                    code.add(returnIfApplied(returnType));
                } else {
                    code.add(runtimeCall("before", CONTEXT + ")V"));
                }
                insertAtHead(method, headEnds, code);
            }
            case REPLACE -> {
                // Same shape as a cancellable before: when the result is not applied, the original
                // body runs unchanged.
                InsnList code = context(method, rule);
                code.add(runtimeCall("replace", CONTEXT + ")" + RESULT_DESCRIPTOR));
                code.add(returnIfApplied(returnType));
                insertAtHead(method, headEnds, code);
            }
            case MODIFY_ARGS -> {
                InsnList code = context(method, rule);
                code.add(runtimeCall("modifyArgs", CONTEXT + ")[Ljava/lang/Object;"));
                // Arguments start at slot 0 for a static method and at slot 1 otherwise, because
                // slot 0 holds this; long and double take two slots. Example: an instance method
                // (int, long, String) writes slots 1, 2 and 4.
                int slot = isStatic(method) ? 0 : 1;
                Type[] argumentTypes = Type.getArgumentTypes(method.desc);
                for (int index = 0; index < argumentTypes.length; index++) {
                    // The returned array stays on the stack. Each element is duplicated off it,
                    // unboxed and written over the argument's local, and the POP after the loop
                    // drops the array.
                    code.add(new InsnNode(Opcodes.DUP));
                    code.add(intConstant(index));
                    code.add(new InsnNode(Opcodes.AALOAD));
                    code.add(unbox(argumentTypes[index]));
                    code.add(new VarInsnNode(argumentTypes[index].getOpcode(Opcodes.ISTORE), slot));
                    slot += argumentTypes[index].getSize();
                }
                code.add(new InsnNode(Opcodes.POP));
                insertAtHead(method, headEnds, code);
            }
            case AFTER, MODIFY_RETURN_VALUE -> {
                // IRETURN through RETURN are the six return opcodes; ATHROW lies outside that
                // range, so exits by exception get no call.
                List<AbstractInsnNode> returns = Arrays.stream(method.instructions.toArray())
                        .filter(insn -> original.contains(insn)
                                && insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN)
                        .toList();
                if (returns.isEmpty()) {
                    reportNotApplied(rule, "the method never returns normally");
                    return false;
                }
                // Code goes before every original return, so each normal exit runs the hook.
                // Inserting an InsnList moves its nodes out of it, so each return gets freshly
                // built code with its own slot.
                for (AbstractInsnNode returnInsn : returns) {
                    method.instructions.insertBefore(returnInsn, rule.hook() == KubeJsMixinHook.AFTER
                            ? after(method, rule, returnType) : modifyReturnValue(method, rule, returnType));
                }
            }
            case REDIRECT, MODIFY_ARG -> {
                // These hooks need an Invoke target; any other target makes this cast throw.
                KubeJsMixinInstructionTarget.Invoke target = (KubeJsMixinInstructionTarget.Invoke) rule.instructionTarget();
                MethodInsnNode call = findCall(method, original, target);
                if (call == null) {
                    reportNotApplied(rule, "call number " + target.ordinal() + " to " + target.owner() + "#"
                            + target.name() + target.descriptor() + " was not found");
                    return false;
                }
                // Redirect replaces the call; modifyArg keeps the call and rewrites one of its
                // arguments.
                if (rule.hook() == KubeJsMixinHook.REDIRECT) {
                    redirect(method, rule, call);
                } else {
                    modifyArg(method, rule, call, target.argumentIndex());
                }
            }
            case MODIFY_VARIABLE -> {
                KubeJsMixinInstructionTarget.Variable target = (KubeJsMixinInstructionTarget.Variable) rule.instructionTarget();
                Type variableType = Type.getType(target.descriptor());
                boolean load = target.access() == KubeJsMixinInstructionTarget.VariableAccess.LOAD;
                int opcode = variableType.getOpcode(load ? Opcodes.ILOAD : Opcodes.ISTORE);
                // Only instructions with exactly that opcode and slot are counted, so the same
                // slot used with another type does not match. The cast holds because only
                // VarInsnNode carries load and store opcodes.
                AbstractInsnNode access = Arrays.stream(method.instructions.toArray())
                        .filter(insn -> original.contains(insn) && insn.getOpcode() == opcode
                                && ((VarInsnNode) insn).var == target.localIndex())
                        .skip(target.ordinal())
                        .findFirst()
                        .orElse(null);
                if (access == null) {
                    reportNotApplied(rule, (load ? "load" : "store") + " number " + target.ordinal()
                            + " of local " + target.localIndex() + " (" + target.descriptor() + ") was not found");
                    return false;
                }
                // The value on the stack right after the load, or right before the store, goes
                // through the callback.
                int valueSlot = allocate(method, 1);
                InsnList code = new InsnList();
                code.add(box(variableType));
                code.add(new VarInsnNode(Opcodes.ASTORE, valueSlot));
                code.add(context(method, rule));
                code.add(new VarInsnNode(Opcodes.ALOAD, valueSlot));
                code.add(runtimeCall("modifyVariable", CONTEXT + "Ljava/lang/Object;)Ljava/lang/Object;"));
                code.add(unbox(variableType));
                if (load) {
                    // Code inserted right after a load makes the method use the returned value;
                    // code inserted before a store makes the store write it.
                    method.instructions.insert(access, code);
                } else {
                    method.instructions.insertBefore(access, code);
                }
            }
        }
        return true;
    }

    /**
     * A void method passes null. Otherwise the return value is duplicated, DUP2 for long and
     * double since they fill two stack words, so one copy stays for the return instruction and the
     * boxed copy goes to the callback.
     */
    private static InsnList after(MethodNode method, AbstractKubeJsMixinRule rule, Type returnType) {
        InsnList code = new InsnList();
        int valueSlot = allocate(method, 1);
        if (returnType.getSort() == Type.VOID) {
            code.add(new InsnNode(Opcodes.ACONST_NULL));
        } else {
            code.add(new InsnNode(returnType.getSize() == 2 ? Opcodes.DUP2 : Opcodes.DUP));
            code.add(box(returnType));
        }
        code.add(new VarInsnNode(Opcodes.ASTORE, valueSlot));
        code.add(context(method, rule));
        code.add(new VarInsnNode(Opcodes.ALOAD, valueSlot));
        // The after entry point returns nothing, so only the original return value is left on the
        // stack.
        code.add(runtimeCall("after", CONTEXT + "Ljava/lang/Object;)V"));
        return code;
    }

    /**
     * Takes the value about to be returned, boxes it, and replaces it with the callback's unboxed
     * result, so the return that follows hands back the script's value.
     */
    private static InsnList modifyReturnValue(MethodNode method, AbstractKubeJsMixinRule rule, Type returnType) {
        InsnList code = new InsnList();
        int valueSlot = allocate(method, 1);
        code.add(box(returnType));
        code.add(new VarInsnNode(Opcodes.ASTORE, valueSlot));
        code.add(context(method, rule));
        code.add(new VarInsnNode(Opcodes.ALOAD, valueSlot));
        code.add(runtimeCall("modifyReturnValue", CONTEXT + "Ljava/lang/Object;)Ljava/lang/Object;"));
        code.add(unbox(returnType));
        return code;
    }

    /**
     * The call's operands are parked in new locals so they can be handed to the callback as well as
     * to the original call when the script does not take over.
     */
    private static void redirect(MethodNode method, AbstractKubeJsMixinRule rule, MethodInsnNode call) {
        Type[] argumentTypes = Type.getArgumentTypes(call.desc);
        Type returnType = Type.getReturnType(call.desc);
        int[] slots = new int[argumentTypes.length];
        // -1 marks a static call, which has no receiver to park; the runtime then gets null as the
        // instruction receiver.
        int receiverSlot = call.getOpcode() == Opcodes.INVOKESTATIC ? -1 : allocate(method, 1);
        InsnList code = storeOperands(method, argumentTypes, slots, receiverSlot);
        code.add(context(method, rule));
        code.add(receiverSlot < 0 ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, receiverSlot));
        code.add(objectArray(argumentTypes, slots));
        code.add(runtimeCall("redirect",
                CONTEXT + "Ljava/lang/Object;[Ljava/lang/Object;)" + RESULT_DESCRIPTOR));
        LabelNode end = new LabelNode();
        // When the result is applied, the script's value, unboxed to the call's return type,
        // stands in for the call's result and the GOTO skips the call; otherwise the operands are
        // pushed back and the call runs as before.
        code.add(ifApplied(returnType, new JumpInsnNode(Opcodes.GOTO, end)));
        code.add(loadOperands(argumentTypes, slots, receiverSlot));
        method.instructions.insertBefore(call, code);
        // end sits right after the call, so both paths meet with the same stack.
        method.instructions.insert(call, end);
    }

    private static void modifyArg(MethodNode method, AbstractKubeJsMixinRule rule, MethodInsnNode call,
                                  int argumentIndex) {
        Type[] argumentTypes = Type.getArgumentTypes(call.desc);
        int[] slots = new int[argumentTypes.length];
        int receiverSlot = call.getOpcode() == Opcodes.INVOKESTATIC ? -1 : allocate(method, 1);
        InsnList code = storeOperands(method, argumentTypes, slots, receiverSlot);
        code.add(context(method, rule));
        code.add(receiverSlot < 0 ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, receiverSlot));
        code.add(objectArray(argumentTypes, slots));
        // The chosen argument's current value is passed again, boxed, as the value to modify;
        // argumentIndex must lie within the call's argument list.
        code.add(new VarInsnNode(argumentTypes[argumentIndex].getOpcode(Opcodes.ILOAD), slots[argumentIndex]));
        code.add(box(argumentTypes[argumentIndex]));
        code.add(runtimeCall("modifyArg", CONTEXT
                + "Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"));
        code.add(unbox(argumentTypes[argumentIndex]));
        // Writing the result back into the argument's slot means loadOperands hands the original
        // call the modified argument.
        code.add(new VarInsnNode(argumentTypes[argumentIndex].getOpcode(Opcodes.ISTORE), slots[argumentIndex]));
        code.add(loadOperands(argumentTypes, slots, receiverSlot));
        method.instructions.insertBefore(call, code);
    }

    /** Pops the call's arguments (last first) and then its receiver into new locals. */
    private static InsnList storeOperands(MethodNode method, Type[] argumentTypes, int[] slots, int receiverSlot) {
        InsnList code = new InsnList();
        // Slots are allocated in argument order but filled in reverse, because the last argument
        // is on top. Example: a call (int, double) on a receiver pops the double, then the int,
        // then the receiver.
        for (int index = 0; index < argumentTypes.length; index++) {
            slots[index] = allocate(method, argumentTypes[index].getSize());
        }
        for (int index = argumentTypes.length - 1; index >= 0; index--) {
            code.add(new VarInsnNode(argumentTypes[index].getOpcode(Opcodes.ISTORE), slots[index]));
        }
        if (receiverSlot >= 0) {
            code.add(new VarInsnNode(Opcodes.ASTORE, receiverSlot));
        }
        return code;
    }

    /**
     * Pushes the receiver and then the arguments in order, rebuilding the stack that storeOperands
     * took apart.
     */
    private static InsnList loadOperands(Type[] argumentTypes, int[] slots, int receiverSlot) {
        InsnList code = new InsnList();
        if (receiverSlot >= 0) {
            code.add(new VarInsnNode(Opcodes.ALOAD, receiverSlot));
        }
        for (int index = 0; index < argumentTypes.length; index++) {
            code.add(new VarInsnNode(argumentTypes[index].getOpcode(Opcodes.ILOAD), slots[index]));
        }
        return code;
    }

    /** Leaves the method with the script's value when the result is applied; else drops the result. */
    private static InsnList returnIfApplied(Type returnType) {
        return ifApplied(returnType, new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
    }

    /** With the result applied, puts the script's value on the stack and takes the exit; else drops the result. */
    private static InsnList ifApplied(Type returnType, AbstractInsnNode exit) {
        InsnList code = new InsnList();
        LabelNode proceed = new LabelNode();
        // The result is duplicated because isApplied consumes one reference, and getReturnValue or
        // the final POP needs the other.
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, RESULT, "isApplied", "()Z", false));
        code.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
        if (returnType.getSort() == Type.VOID) {
            code.add(new InsnNode(Opcodes.POP));
        } else {
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, RESULT, "getReturnValue", "()Ljava/lang/Object;", false));
            code.add(unbox(returnType));
        }
        // exit is a return instruction for head hooks, or a GOTO past the call for redirect.
        code.add(exit);
        code.add(proceed);
        code.add(new InsnNode(Opcodes.POP));
        return code;
    }

    /**
     * Head code goes before the method's first label, so a loop that jumps back to the start of the
     * body does not run it again, and in registration order.
     */
    private static void insertAtHead(MethodNode method, Map<MethodNode, LabelNode> headEnds, InsnList code) {
        LabelNode headEnd = headEnds.get(method);
        if (headEnd == null) {
            headEnd = new LabelNode();
            // Inserting a single node puts the label at the very start of the method.
            method.instructions.insert(headEnd);
            headEnds.put(method, headEnd);
        }
        // Inserting before the shared label places each new block after the earlier ones.
        method.instructions.insertBefore(headEnd, code);
    }

    /** Pushes the rule id, the receiver (null when static) and the method's arguments as Object[]. */
    private static InsnList context(MethodNode method, AbstractKubeJsMixinRule rule) {
        InsnList code = new InsnList();
        // This LDC of the rule id is also what isInjected searches for later.
        code.add(new LdcInsnNode(rule.id()));
        code.add(isStatic(method) ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, 0));
        Type[] argumentTypes = Type.getArgumentTypes(method.desc);
        int[] slots = new int[argumentTypes.length];
        // Same slot walk as modifyArgs: this fills slot 0 of an instance method, and wide types
        // advance by two.
        int slot = isStatic(method) ? 0 : 1;
        for (int index = 0; index < argumentTypes.length; index++) {
            slots[index] = slot;
            slot += argumentTypes[index].getSize();
        }
        code.add(objectArray(argumentTypes, slots));
        return code;
    }

    private static InsnList objectArray(Type[] types, int[] slots) {
        InsnList code = new InsnList();
        // Pushes a new Object[n] and, for each element, duplicates the array reference so that
        // AASTORE consumes the copy and the array is left on top.
        code.add(intConstant(types.length));
        code.add(new TypeInsnNode(Opcodes.ANEWARRAY, OBJECT));
        for (int index = 0; index < types.length; index++) {
            code.add(new InsnNode(Opcodes.DUP));
            code.add(intConstant(index));
            code.add(new VarInsnNode(types[index].getOpcode(Opcodes.ILOAD), slots[index]));
            code.add(box(types[index]));
            code.add(new InsnNode(Opcodes.AASTORE));
        }
        return code;
    }

    /**
     * Primitives go through their wrapper's static valueOf; reference types pass through with no
     * code.
     */
    private static InsnList box(Type type) {
        InsnList code = new InsnList();
        String wrapper = wrapper(type);
        if (wrapper != null) {
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, wrapper, "valueOf",
                    "(" + type.getDescriptor() + ")L" + wrapper + ";", false));
        }
        return code;
    }

    /**
     * Script numbers reach Java as any Number (Rhino hands over doubles), so numeric primitives are
     * read through Number rather than their own wrapper.
     */
    private static InsnList unbox(Type type) {
        // Example: an int target emits CHECKCAST java/lang/Number, then Number.intValue()I; the
        // method name comes from the primitive's class name.
        InsnList code = new InsnList();
        switch (type.getSort()) {
            // Boolean and char have no Number accessor, so they cast to their own wrapper.
            case Type.BOOLEAN, Type.CHAR -> {
                String wrapper = wrapper(type);
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, wrapper));
                code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, wrapper, type.getClassName() + "Value",
                        "()" + type.getDescriptor(), false));
            }
            case Type.BYTE, Type.SHORT, Type.INT, Type.LONG, Type.FLOAT, Type.DOUBLE -> {
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Number"));
                code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Number", type.getClassName() + "Value",
                        "()" + type.getDescriptor(), false));
            }
            default -> {
                // Object needs no cast, since the runtime calls return Object; other reference
                // types get a CHECKCAST so the value has its declared type.
                if (!type.getInternalName().equals(OBJECT)) {
                    code.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getInternalName()));
                }
            }
        }
        return code;
    }

    /**
     * Null for reference types, which box() reads as no conversion.
     */
    private static String wrapper(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            case Type.DOUBLE -> "java/lang/Double";
            default -> null;
        };
    }

    private static AbstractInsnNode intConstant(int value) {
        // 0 to 5 have one-byte constant opcodes; larger values use SIPUSH, which holds up to
        // 32767.
        return value <= 5 ? new InsnNode(Opcodes.ICONST_0 + value) : new IntInsnNode(Opcodes.SIPUSH, value);
    }

    private static MethodInsnNode runtimeCall(String name, String descriptor) {
        return new MethodInsnNode(Opcodes.INVOKESTATIC, RUNTIME, name, descriptor, false);
    }

    private static int allocate(MethodNode method, int size) {
        // New slots start past the current maxLocals, so they never overlap existing locals and
        // are never reused. Example: with maxLocals 4, allocate(method, 2) returns 4 and leaves
        // maxLocals at 6.
        int slot = method.maxLocals;
        method.maxLocals += size;
        return slot;
    }

    private static boolean isStatic(MethodNode method) {
        return (method.access & Opcodes.ACC_STATIC) != 0;
    }

    private static MethodNode findMethod(ClassNode targetNode, String name, String descriptor) {
        for (MethodNode method : targetNode.methods) {
            // Abstract and native methods have no instructions to patch, so they count as not
            // found; the first match wins.
            if (method.name.equals(name) && method.desc.equals(descriptor)
                    && (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0) {
                return method;
            }
        }
        return null;
    }

    private static MethodInsnNode findCall(MethodNode method, Set<AbstractInsnNode> original,
                                           KubeJsMixinInstructionTarget.Invoke target) {
        // ASM keeps owners in slash form while targets use dotted names. Example: ordinal 1 picks
        // the second matching original call.
        return Arrays.stream(method.instructions.toArray())
                .filter(insn -> original.contains(insn) && insn instanceof MethodInsnNode call
                        && call.owner.replace('/', '.').equals(target.owner())
                        && call.name.equals(target.name()) && call.desc.equals(target.descriptor()))
                .map(MethodInsnNode.class::cast)
                .skip(target.ordinal())
                .findFirst()
                .orElse(null);
    }

    /** Each rule id is unique within a run, so its constant in the class marks the rule as present. */
    private static boolean isInjected(ClassNode targetNode, String ruleId) {
        for (MethodNode method : targetNode.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                // Every string constant in every method is checked, not only those in the rule's
                // target method.
                if (insn instanceof LdcInsnNode ldc && ruleId.equals(ldc.cst)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void reportNotApplied(AbstractKubeJsMixinRule rule, String reason) {
        // The rule's toString supplies the id, hook and target for the warning.
        KubeJS.LOGGER.warn("KubeJS mixin rule {} was not applied: {}", rule, reason);
    }
}
