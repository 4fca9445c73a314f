// Uses TS Modify's FluidIngredient and Java primitive type bindings on the startup script's fluid.
const exampleFluid = FluidIngredient.of('kubejs:example_fluid')
console.info(`Example fluid matches its flowing form: ${exampleFluid.test('kubejs:flowing_example_fluid')}`)
console.info(`As Java types: int ${int.of('42.9')}, byte ${byte.of(300)}, char ${char.of(66)}`)
