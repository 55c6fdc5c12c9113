/*
 * Small helpers with no shared state: mappings from 1-based codes to names, a linear rescale,
 * camera surface-combination builders, a vector path step, Rx and registry hand-offs, and
 * StringBuilder concatenation shortcuts. Functions that take a StringBuilder append to the
 * caller's builder and return its whole text.
 */
package app.util

import rxerror.ErrorHolder
import rxerror.ErrorTerminator

import androidx.camera.core.impl.SurfaceCombination
import androidx.camera.core.impl.SurfaceConfig
import androidx.compose.ui.graphics.vector.PathBuilder

import registration.HandlerRegistry

import handler.CapturedHandler

import java.util.ArrayList

import kotlin.jvm.internal.T_2
import kotlin.jvm.internal.j_2

import org.reactivestreams.Subscriber

/**
 * Codes 1 to 6 map to names. Any other value, including 0 and negatives, returns the text "null"
 * instead of throwing.
 */
fun workStateName(state: Int): String = when (state) {
    1 -> "ENQUEUED"
    2 -> "RUNNING"
    3 -> "SUCCEEDED"
    4 -> "FAILED"
    5 -> "BLOCKED"
    6 -> "CANCELLED"
    else -> "null"
}

/**
 * True for 3, 4 and 6, which workStateName renders as SUCCEEDED, FAILED and CANCELLED. The other
 * named states and unknown codes are not terminal.
 */
fun isTerminalState(state: Int): Boolean =
    state == 3 || state == 4 || state == 6

/**
 * Only values 1 to 9 have names; any other value throws instead of returning text.
 */
fun alignmentName(value: Int): String = when (value) {
    1 -> "NONE"
    2 -> "LEFT"
    3 -> "TOP"
    4 -> "RIGHT"
    5 -> "BOTTOM"
    6 -> "BASELINE"
    7 -> "CENTER"
    8 -> "CENTER_X"
    9 -> "CENTER_Y"
    else -> throw NullPointerException()
}

/**
 * Subtracts base, scales, then adds offset. For example, value 5, base 2, multiplier 3 and offset
 * 1 give 1 + 3 * 3 = 10.
 */
fun scaleAndOffset(value: Float, base: Float, multiplier: Float, offset: Float): Float =
    offset + multiplier * (value - base)

/**
 * Uses the same 1-based scheme as workStateName, with "null" for unknown codes.
 */
fun networkTypeName(value: Int): String = when (value) {
    1 -> "NOT_REQUIRED"
    2 -> "CONNECTED"
    3 -> "UNMETERED"
    4 -> "NOT_ROAMING"
    5 -> "METERED"
    6 -> "TEMPORARILY_UNMETERED"
    else -> "null"
}

/**
 * Adds the config to firstCombination but appends newCombination to the list. It then returns a
 * new empty combination for the caller to fill next.
 */
fun addConfigAndCombination(
    configType: SurfaceConfig.ConfigType,
    configSize: SurfaceConfig.ConfigSize,
    firstCombination: SurfaceCombination,
    combinations: ArrayList<SurfaceCombination>,
    newCombination: SurfaceCombination,
): SurfaceCombination {
    firstCombination.addSurfaceConfig(SurfaceConfig.create(configType, configSize))
    combinations.add(newCombination)
    return SurfaceCombination()
}

fun appendIntToString(value: Int, base: String): String {
    return StringBuilder(base).apply { append(value) }.toString()
}

fun appendIntBetweenStrings(value: Int, prefix: String, suffix: String): String {
    return StringBuilder(prefix).append(value).append(suffix).toString()
}

fun concatMixedFive(a: String, b: Int, c: String, d: Int, e: String): String {
    val sb = StringBuilder(a)
    sb.append(b); sb.append(c); sb.append(d); sb.append(e)
    return sb.toString()
}

/**
 * Appends to the caller's builder, which keeps the added text. The result is the builder's whole
 * content, not only value and suffix.
 */
fun appendLongAndString(value: Long, suffix: String, sb: StringBuilder): String {
    sb.append(value).append(suffix)
    return sb.toString()
}

/**
 * The subscriber is signalled with whatever ErrorTerminator.terminate returns for error.
 */
fun emitErrorTo(producer: ErrorHolder, error: ErrorHolder, subscriber: Subscriber<*>) {
    subscriber.onError(ErrorTerminator.terminate(error))
}

fun addConfigPair(
    firstType: SurfaceConfig.ConfigType,
    firstSize: SurfaceConfig.ConfigSize,
    combination: SurfaceCombination,
    secondType: SurfaceConfig.ConfigType,
    secondSize: SurfaceConfig.ConfigSize,
) {
    // Configs are added in argument order: first, then second.
    combination.addSurfaceConfig(SurfaceConfig.create(firstType, firstSize))
    combination.addSurfaceConfig(SurfaceConfig.create(secondType, secondSize))
}

/**
 * canonicalName is null for local and anonymous classes, and StringBuilder then appends the text
 * "null".
 */
fun appendCanonicalName(clazz: Class<*>, sb: StringBuilder): String {
    sb.append(clazz.canonicalName)
    return sb.toString()
}

fun buildPathSegments(
    builder: PathBuilder,
    dy: Float,
    lineX: Float,
    lineY: Float,
    endX: Float,
) {
    // The order matters. The relative vertical move starts at the current point, lineTo draws from
    // where that move ends, and horizontalLineTo keeps lineY while moving to endX.
    builder.verticalLineToRelative(dy)
    builder.lineTo(lineX, lineY)
    builder.horizontalLineTo(endX)
}

fun concatStrings(a: String, b: String): String {
    return a + b
}

fun subscribeWith(observable: j_2, serialized: T_2, subscriber: HandlerRegistry) {
    // Both values are wrapped in a single CapturedHandler before it goes to the registry.
    subscriber.register(CapturedHandler(observable, serialized))
}

/**
 * Returns the builder rather than a string, so callers can keep appending before toString.
 */
fun newBuilderQuintuple(a: String, b: String, c: String, d: String, e: String): StringBuilder {
    val sb = StringBuilder(a)
    sb.append(b); sb.append(c); sb.append(d); sb.append(e)
    return sb
}

fun newBuilderMixedFive(a: String, b: Int, c: String, d: Int, e: String): StringBuilder {
    val sb = StringBuilder(a)
    sb.append(b); sb.append(c); sb.append(d); sb.append(e)
    return sb
}

fun newBuilderWith(base: String): StringBuilder {
    val sb = StringBuilder()
    sb.append(base)
    return sb
}

fun newBuilderPair(a: String, b: String): StringBuilder {
    val sb = StringBuilder()
    sb.append(a); sb.append(b)
    return sb
}

/**
 * The float uses Kotlin's default text: 1.5f and 'x' append "1.5x".
 */
fun appendFloatAndChar(sb: StringBuilder, value: Float, ch: Char): String {
    sb.append(value).append(ch)
    return sb.toString()
}

fun appendIntAndString(sb: StringBuilder, value: Int, str: String): String {
    sb.append(value).append(str)
    return sb.toString()
}

fun concatPair(a: String, b: String): String {
    val sb = StringBuilder(a)
    sb.append(b)
    return sb.toString()
}

fun concatTriple(a: String, b: String, c: String): String {
    val sb = StringBuilder(a)
    sb.append(b); sb.append(c)
    return sb.toString()
}

fun appendBooleanAndChar(sb: StringBuilder, value: Boolean, ch: Char): String {
    sb.append(value).append(ch)
    return sb.toString()
}

fun concatQuintuple(a: String, b: String, c: String, d: String, e: String): String {
    val sb = StringBuilder(a)
    sb.append(b); sb.append(c); sb.append(d); sb.append(e)
    return sb.toString()
}

/**
 * Works like addConfigAndCombination but adds no config: it appends newCombination and returns a
 * fresh empty combination.
 */
fun addCombination(combinations: ArrayList<SurfaceCombination>, newCombination: SurfaceCombination): SurfaceCombination {
    combinations.add(newCombination)
    return SurfaceCombination()
}
