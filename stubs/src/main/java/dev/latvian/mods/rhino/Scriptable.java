// Stand-in for KubeJS's Rhino fork: a script object or scope (the scopes the stand-in KubeJS makes implement it).
package dev.latvian.mods.rhino;

public interface Scriptable extends org.mozilla.javascript.Scriptable {
}
