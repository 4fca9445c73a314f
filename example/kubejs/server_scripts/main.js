// Runs once the server scripts load.
const total = [1, 2, 3].reduce((sum, n) => sum + n, 0)
console.info(`Server script: total ${total}`)
