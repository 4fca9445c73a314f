import { sum } from './lib/numbers'
import { label } from 'shared:format'

async function total(values: number[]): Promise<number> {
  return sum(values)
}

total([1, 2, 3]).then(value => console.info(label('TypeScript total', value)))
