// Stand-in for ModLauncher: a transformer together with the service that owns it.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

public final class TransformerHolder<T> implements ITransformer<T> {
    private final ITransformer<T> wrapped;
    private final ITransformationService owner;

    public TransformerHolder(ITransformer<T> wrapped, ITransformationService owner) {
        this.wrapped = wrapped;
        this.owner = owner;
    }

    public ITransformationService owner() {
        return owner;
    }

    @Override
    public T transform(T input, ITransformerVotingContext context) {
        return wrapped.transform(input, context);
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return wrapped.castVote(context);
    }

    @Override
    public Set<Target> targets() {
        return wrapped.targets();
    }
}
