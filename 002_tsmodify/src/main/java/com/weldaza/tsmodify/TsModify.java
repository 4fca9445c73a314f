package com.weldaza.tsmodify;

import net.minecraftforge.fml.common.Mod;

/**
 * The mod's entry for FML. Its work is done by the KubeJS plugin, the mixins and the
 * EventBusSubscriber classes of mod id tsmodify, which FML registers once this class exists.
 */
@Mod("tsmodify")
public final class TsModify {
}
