// Runs while the game starts: a fluid for Forge's registries, and a Java object on the console.
StartupEvents.registry('fluid', event => {
  event.create('kubejs:example_fluid')
})

console.info('Hello from a startup script')
console.info(java.util.List.of('a', 'b'))
