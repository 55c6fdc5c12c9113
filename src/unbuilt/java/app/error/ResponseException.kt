package app.error

import http.ApiResponse

/**
 * Thrown if a retrieved response is not valid or a task is attempted concurrently.
 */
open class ResponseException : IllegalStateException {

    /**
     * @param response            The response that could not be handled
     * @param cachedResponseText  The text read from the response
     */
    constructor(response: ApiResponse, cachedResponseText: String) : super("Bad response: " + response + ". Text: " + "\"" + cachedResponseText + "\"")

    /**
     * @param taskName The task which cannot currently occur
     */
    constructor(taskName: String, cause: Throwable?) : super("Concurrent $taskName attempts", cause)

    constructor(message: String?) : super(message)

    constructor(message: String?, cause: Throwable?, variant: Int) : super(message, cause)
}
