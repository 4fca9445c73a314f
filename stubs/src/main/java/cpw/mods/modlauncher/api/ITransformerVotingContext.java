// Stand-in for ModLauncher: what a transformer votes on.
package cpw.mods.modlauncher.api;

public interface ITransformerVotingContext {
    /**
     * ModLauncher's context offers more than the class name.
     */
    String getClassName();
}
