/*
 * An exception carrying a message and, through the third constructor, an underlying cause.
 */
package app.profile

open class ProfileException : Exception {

    constructor(message: String) : super(message)

    constructor(message: String, code: Int) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)
}
