package app.flow

class StackFreeException @JvmOverloads constructor(
    message: String,
    @JvmField val stackTraceNeed: Int = 2
) : Throwable(message) {

    init {
        // The Throwable constructor ran before stackTraceNeed was set, so fill the trace again now.
        fillInStackTrace()
    }

    @Synchronized
    override fun fillInStackTrace(): Throwable = when (stackTraceNeed) {
        0, 1 -> this
        else -> super.fillInStackTrace()
    }
}
