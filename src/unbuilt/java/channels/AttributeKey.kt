package channels

import reflect.TypeInfo

/**
 * Attribute key with a name and a specific type.
 * @property type is a [TypeInfo] instance
 */
public class AttributeKey(public val name: String, public val type: TypeInfo) {
    init {
        // Blank names are rejected here, so every key has a non-blank name.
        require(name.isNotBlank()) { "Name can't be blank" }
    }

    /**
     * Two keys with the same name but different types are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttributeKey) return false
        if (name != other.name) return false
        if (type != other.type) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "AttributeKey: $name"
    }
}
