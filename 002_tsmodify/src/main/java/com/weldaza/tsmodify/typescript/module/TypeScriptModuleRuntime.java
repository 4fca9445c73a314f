/*
 * For one script manager, every module runs through load. load returns an existing module object
 * at once; otherwise it creates the object, records it and its scope, and pushes the id on the
 * chain before the body runs. It pops the id again whether or not the run failed. Failures leave
 * as TypeScriptTranspileException built by TypeScriptErrorReporter.
 */
package com.weldaza.tsmodify.typescript.module;

import com.weldaza.tsmodify.typescript.TypeScriptErrorReporter;
import com.weldaza.tsmodify.typescript.TypeScriptTranspileException;

import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Scriptable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bound as __tsmodify_modules: runs the module bodies of TypeScriptModuleRegistry, each once per
 * script load, in the CommonJS shape that TypeScriptCommonJsModuleTransformer emits.
 */
public final class TypeScriptModuleRuntime {
	/**
	 * Compared with the phase of a caught exception's context, to spot an execution failure that
	 * an inner load has already reported.
	 */
	private static final String MODULE_EXECUTION_PHASE = "module execution";

	private final ScriptManager manager;
	private final TypeScriptScriptDomain domain;
	/** Module objects ({ exports }) by id; a module is here from the start of its run until it fails. */
	private final Map<String, Object> modules = new HashMap<>();
	private final Map<String, Scriptable> scopes = new HashMap<>();
	/** The modules running now, outermost first. */
	private final Deque<String> chain = new ArrayDeque<>();

	public TypeScriptModuleRuntime(ScriptManager manager) {
		this.manager = manager;
		this.domain = TypeScriptScriptDomain.from(manager.scriptType);
	}

	/** The line that TypeScriptModuleRegistry.preload leaves in a script runs its module here. */
	public Object requireSelf(String moduleId, Scriptable self) {
		return load(moduleId, self);
	}

	/** require(specifier) of a module body; returns the module object, whose exports it reads. */
	public Object require(String requesterId, String specifier) {
		// The specifier is resolved relative to the requester within this domain, and the module
		// runs in the scope recorded for the requester.
		String id;
		try {
			id = TypeScriptModuleRegistry.resolve(domain, requesterId, specifier);
		} catch (RuntimeException failure) {
			throw TypeScriptErrorReporter.moduleResolutionFailure(domain.name(), requesterId, specifier, failure);
		}
		return load(id, scopes.get(requesterId));
	}

	/** The module object that a body's wrapper takes its module and exports from. */
	public Object module(String moduleId) {
		// This is null before load creates the module's object, and null again after that module's
		// run has failed.
		return modules.get(moduleId);
	}

	private Object load(String moduleId, Scriptable scope) {
		// A module that runs already, as in an import cycle, gives its exports so far.
		Object module = modules.get(moduleId);
		if (module != null) {
			return module;
		}
		TypeScriptModuleRegistry.ModuleSource source;
		try {
			source = TypeScriptModuleRegistry.getSource(domain, moduleId);
			// Thrown inside the try, so a missing source is reported the same way as a registry
			// failure. The requester named is the module running now, or null at top level,
			// because peekLast gives null on an empty chain.
			if (source == null) {
				throw new TypeScriptTranspileException("No TypeScript module '" + moduleId + "' in " + domain.name() + " scripts");
			}
		} catch (RuntimeException failure) {
			throw TypeScriptErrorReporter.moduleResolutionFailure(domain.name(), chain.peekLast(), moduleId, failure);
		}
		Context context = manager.context;
		module = context.evaluateString(scope, "({ exports: {} })", source.sourceName(), 1, null);
		// These steps come before the run: a require from inside the body needs this scope, and a
		// cyclic require needs this object.
		modules.put(moduleId, module);
		scopes.put(moduleId, scope);
		chain.addLast(moduleId);
		try {
			// The body starts on the wrapper's first line, so its line numbers hold.
			String id = "\"" + TypeScriptModuleRegistry.escapeJavaScript(moduleId) + "\"";
			// Inside the wrapper, exports aliases module.exports, require gives only the .exports
			// of the loaded module, and the body runs with this set to exports. The newline before
			// '}' stops a trailing line comment in the body from hiding that brace.
			context.evaluateString(scope, "(function (module) { var exports = module.exports, require = function (specifier) {"
					+ " return __tsmodify_modules.require(" + id + ", specifier).exports; }; (function () {"
					+ source.body() + "\n}).call(exports); })(__tsmodify_modules.module(" + id + "));",
					source.sourceName(), 1, null);
		} catch (RuntimeException failure) {
			// A module that failed runs again when it is required again, and fails in its turn.
			modules.remove(moduleId);
			// A failure of a module further down was reported with its own chain already.
			TypeScriptTranspileException reported = reportedExecutionFailure(failure);
			// The scope entry stays and is overwritten on the next attempt. A fresh failure is
			// reported with a copy of the chain that ends with this module.
			throw reported != null ? reported : TypeScriptErrorReporter.moduleExecutionFailure(moduleId,
					source.sourceName(), source.body(), new ArrayList<>(chain), failure);
		} finally {
			// Runs on success and failure alike, so the chain lists only the modules still
			// running.
			chain.removeLast();
		}
		return module;
	}

	/**
	 * Walks the whole cause chain, so a failure that was already reported is found even when it
	 * comes back wrapped in another exception.
	 */
	private static TypeScriptTranspileException reportedExecutionFailure(Throwable failure) {
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current instanceof TypeScriptTranspileException exception && exception.context() != null
					&& exception.context().phase().equals(MODULE_EXECUTION_PHASE)) {
				return exception;
			}
		}
		return null;
	}
}
