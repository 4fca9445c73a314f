// Hooks Forge's event bus, which is loaded already: the agent retransforms it once loading completes,
// and the callback runs each time the game posts an event after that.
KubeJSMixin.before('net.minecraftforge.eventbus.EventBus', 'post', '(Lnet/minecraftforge/eventbus/api/Event;)V', ci => {
  console.info(`Event posted: ${ci.arguments[0].getClass().simpleName}`)
})
