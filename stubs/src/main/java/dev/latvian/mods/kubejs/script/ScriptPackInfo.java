// Stand-in for KubeJS: a pack of scripts; its namespace names the scripts' ids.
package dev.latvian.mods.kubejs.script;

public class ScriptPackInfo {
    public final String namespace;

    public ScriptPackInfo(String namespace) {
        this.namespace = namespace;
    }
}
