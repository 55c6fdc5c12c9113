/*
 * When invoked, returns whatever RequestConversion.convertRequest yields for the stored files and
 * options together with the given input and argument.
 */
package app.profile

class ProfileLoadLambda(
    val cache: X1.b_2,
    val files: ArrayList<Any?>,
    val options: Set<Any?>,
) {

    suspend operator fun invoke(
        label: X1.i,
        input: f2.c_2,
        arg: Any?,
        x2: u2.a_2
    ): Any? {

        return RequestConversion.convertRequest(files, options, input, arg)
    }
}
