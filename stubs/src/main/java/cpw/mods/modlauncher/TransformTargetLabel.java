// Stand-in for ModLauncher: the key of a transformer in the store, equal by class name.
package cpw.mods.modlauncher;

public final class TransformTargetLabel {
    private final String internalName;

    public TransformTargetLabel(String className) {
        this.internalName = className.replace('.', '/');
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TransformTargetLabel label && label.internalName.equals(internalName);
    }

    @Override
    public int hashCode() {
        return internalName.hashCode();
    }

    /**
     * Only CLASS here; ModLauncher also has METHOD and FIELD labels.
     */
    public enum LabelType { CLASS }
}
