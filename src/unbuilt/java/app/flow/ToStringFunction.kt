/*
 * A one-argument function whose kind chooses what it does. Kind 0 cancels the target future
 * without interrupting it and returns Unit. Other kinds return the argument's text, but return
 * "(this)" when the argument is the target itself, so a collection that contains itself does not
 * recurse.
 */
package app.flow

import collection.ElementCollection
import collection.ElementContainer

import future.ObservableFuture

import kotlin.jvm.internal.Lambda

class ToStringFunction(
    @JvmField val target: Any,
    @JvmField val kind: Int
) : Lambda<Any>(1), (Any?) -> Any {

    override fun invoke(argument: Any?): Any = when (kind) {
        0 -> {
            val throwable = argument as Throwable
            (target as ObservableFuture).cancel(false)
            Unit
        }
        1 -> if (argument === target as ElementCollection) "(this)" else argument.toString()
        else -> if (argument === target as ElementContainer) "(this)" else argument.toString()
    }
}
