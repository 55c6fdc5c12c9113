/*
 * Returns a new NegotiationConfig on each invocation, whether called through the shared FACTORY or
 * a fresh instance.
 */
package app.profile

class DefaultFactory : () -> Any {
    override fun invoke(): Any = NegotiationConfig()

    companion object {
        /**
         * Shared instance of this factory.
         */
        @JvmField
        val FACTORY: DefaultFactory = DefaultFactory()
    }
}
