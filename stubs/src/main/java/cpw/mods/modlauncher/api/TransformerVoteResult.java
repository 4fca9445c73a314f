// Stand-in for ModLauncher: a transformer's vote.
package cpw.mods.modlauncher.api;

/**
 * ModLauncher's enum also has DEFER and REJECT.
 */
public enum TransformerVoteResult { YES, NO }
