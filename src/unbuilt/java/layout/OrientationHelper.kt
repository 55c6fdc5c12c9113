/*
 * Combines a layout helper, whose subclasses report decorated view edges, padding and total space,
 * with a name-to-values builder backed by the map in mLayoutManager. The builder methods cast that
 * field to a map, so they work only on instances made with the Int constructor; the other
 * constructors store a layout manager or a class. Names are validated once, when their list is
 * first created, while values are validated on every append. Format parsing and validation are
 * left to subclasses.
 */
package layout

import android.graphics.Rect
import android.view.View
import channels.StringValues
import channels.StringValuesBuilder
import channels.ValuesMap
import com.google.crypto.tink.shaded.protobuf.ByteString
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.shaded.protobuf.MessageLite
import java.security.GeneralSecurityException
import java.util.Collections

/**
 * Depending on the constructor used, [mLayoutManager] holds a layout manager,
 * a class, or the name-to-values map used by the builder methods.
 */
@Suppress("UNCHECKED_CAST")
abstract class OrientationHelper : StringValuesBuilder {
	/**
	 * Holds whatever the chosen constructor stored; its runtime type decides which methods can run
	 * without a ClassCastException.
	 */
	@JvmField
	val mLayoutManager: Any

	constructor(layoutManager: ItemLayoutManager) {
		Rect()
		mLayoutManager = layoutManager
	}

	constructor(type: Class<*>) {
		mLayoutManager = type
	}

	constructor(capacity: Int) {
		mLayoutManager = ValuesMap()
	}

	open fun append(name: String, value: String) {
		validateValue(value)
		getOrCreateList(name).add(value)
	}

	override fun getAll(name: String): List<String>? {
		return (mLayoutManager as Map<String, List<String>>)[name]
	}

	open fun appendFrom(stringValues: StringValues) {
		stringValues.forEach { name, values -> appendAll(name, values) }
	}

	open fun clear() {
		(mLayoutManager as MutableMap<String, MutableList<String>>).clear()
	}

	open fun contains(name: String): Boolean {
		return (mLayoutManager as Map<String, List<String>>).containsKey(name)
	}

	override fun entries(): Set<Map.Entry<String, List<String>>> {
		return Collections.unmodifiableSet((mLayoutManager as Map<String, List<String>>).entries)
	}

	abstract fun createFromFormat(format: MessageLite): MessageLite

	/**
	 * Every value is checked before addAll, so if a validateValue override throws, none of the
	 * values are added, though the list for the name has already been created.
	 */
	override fun appendAll(name: String, values: List<String>) {
		val list = getOrCreateList(name)
		for (value in values) {
			validateValue(value)
		}
		list.addAll(values)
	}

	/**
	 * Returns the live list stored in the map, so callers that add to it change the builder
	 * directly.
	 */
	open fun getOrCreateList(name: String): MutableList<String> {
		val map = mLayoutManager as MutableMap<String, MutableList<String>>
		var list = map[name]
		if (list == null) {
			list = ArrayList()
			validateName(name)
			map[name] = list
		}
		return list
	}

	open fun get(name: String): String? {
		// Returns only the first value for the name, or null when the name is absent or its list
		// is empty.
		return getAll(name)?.firstOrNull()
	}

	abstract fun getDecoratedStart(view: View): Int
	abstract fun getDecoratedEnd(view: View): Int
	abstract fun getStartAfterPadding(): Int
	abstract fun getEndAfterPadding(): Int

	override fun names(): Set<String> {
		return (mLayoutManager as Map<String, List<String>>).keys
	}

	abstract fun getTotalSpace(): Int

	open fun formats(): Map<*, *> {
		return Collections.emptyMap<Any, Any>()
	}

	@Throws(InvalidProtocolBufferException::class)
	abstract fun parseFormat(bytes: ByteString): MessageLite

	@Throws(GeneralSecurityException::class)
	abstract fun validateFormat(format: MessageLite)

	/** Hook for subclasses to reject a name; accepts every name by default. */
	open fun validateName(name: String) {
	}

	/** Hook for subclasses to reject a value; accepts every value by default. */
	open fun validateValue(value: String) {
	}

	companion object {
		@JvmStatic
		fun forOrientation(layoutManager: ItemLayoutManager, orientation: Int): OrientationHelper {
			// Only orientations 0 and 1 are accepted; any other number throws
			// IllegalArgumentException.
			return when (orientation) {
				0 -> OrientationHelperImpl(layoutManager, 0)
				1 -> OrientationHelperImpl(layoutManager, 1)
				else -> throw IllegalArgumentException("invalid orientation")
			}
		}
	}
}
