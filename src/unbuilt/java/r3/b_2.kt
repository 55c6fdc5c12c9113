/*
 * b_2 overrides a() to return c.get() cast to Random; the cast throws if that value is anything
 * else.
 */
package r3

import java.util.Random

class b_2 : a_2() {

    @JvmField
    val c = B1.a_2(7)

    override fun a(): Random = c.get() as Random
}
