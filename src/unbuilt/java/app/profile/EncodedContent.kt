/*
 * Groups a possibly null body with the content type to send and an optional encoder.
 */
package app.profile

class EncodedContent(
    val body: o2.j_2?,
    val contentTypeToSend: j2.f_2,
    val encoder: j2.g_2?
)
