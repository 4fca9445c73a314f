enum Level { Low = 1, High }

class Greeter {
  constructor(private readonly name: string) {}
  greet(level: Level): string {
    return `Hello from ${this.name}, level ${Level[level]}`
  }
}

console.info(new Greeter('TypeScript').greet(Level.High))
