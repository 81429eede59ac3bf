/*
 * Function object summing two Ints; overflowing sums wrap, per Int arithmetic.
 */
package archi.linked.converter.backstage

internal object IntPlus : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
