// Stand-in for KubeJS: the level of a console line.
package dev.latvian.mods.kubejs.util;

public enum LogType { INFO, WARN, ERROR }
