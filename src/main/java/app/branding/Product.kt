/*
 * Holds one product parsed from JSON: its numeric id, a display name that prefers a localized
 * form, and whether it is primary. Equality and hashing use id and name, while sorting puts
 * primary products first and then orders by name.
 */
package app.branding

import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import observable.Mergeable

class Product(id: Long, name: String, primary: Boolean) : Comparable<Product>, Mergeable {
    val id: Long
    private val name: String
    private val primary: Boolean

    init {
        this.id = id
        this.name = name
        this.primary = primary
    }

    /**
     * other must be a Product, or the cast throws ClassCastException.
     */
    override fun updateFrom(other: Any): Boolean {
        return isReplaceableBy(other as Product)
    }

    override fun compareTo(other: Product): Int {
        return compareByPriority(other)
    }

    /**
     * primary is not compared, so two products that differ only in that flag are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        if (other !is Product) {
            return false
        }
        if (id != other.id) {
            return false
        }
        if (name != other.name) {
            return false
        }
        return true
    }

    /**
     * Negating Boolean.compareTo puts true before false, so a primary product sorts ahead of a
     * non-primary one whatever their names. Ties fall to the case-sensitive String.compareTo. Two
     * products with the same flag and name compare as 0 even when their ids differ.
     */
    fun compareByPriority(other: Product): Int {
        val primaryCompare = -primary.compareTo(other.primary)
        if (primaryCompare != 0) {
            return primaryCompare
        }
        return name.compareTo(other.name)
    }

    fun isReplaceableBy(newValue: Product): Boolean {
        return false
    }

    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        // Folds the 64-bit id into an Int by xoring its high and low halves, the same mix as
        // Long.hashCode.
        result = prime * result + (id xor (id ushr 32)).toInt()
        result = prime * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return name
    }

    companion object {
        /**
         * productInfo is expected to hold JSON text that is parsed again here. Malformed text, a
         * missing field or a JSON null gives null, so the plain name is kept.
         */
        private fun parseLocalizedName(jsonProduct: JSONObject): String? {
            val productInfoJson = jsonProduct.opt("productInfo")
            if (productInfoJson == null || productInfoJson === JSONObject.NULL) {
                return null
            }
            val productInfo: JSONObject
            try {
                productInfo = JSONObject(productInfoJson as String?)
            } catch (e: JSONException) {
                return null
            }
            val localized = ConfigUtils.findLocalized(Locale.getDefault(), productInfo, "l")
            if (localized === JSONObject.NULL) {
                return null
            }
            return localized as String
        }

        @Throws(JSONException::class)
        fun fromJson(jsonProduct: JSONObject): Product {
            val primary: Boolean
            var name: String

            // getBoolean and getString throw JSONException when these fields are missing, so
            // fromJson fails rather than building a partial product. A localized name, when found,
            // replaces the plain name.
            primary = jsonProduct.getBoolean("primary")
            name = jsonProduct.getString("name")
            val localizedName = Product.parseLocalizedName(jsonProduct)
            // The id is read from the "objectId.idSnapshot" object.
            val objectId = ConfigUtils.getObjectAtPath(jsonProduct, "objectId.idSnapshot")
            val id = objectId.getLong("id")
            if (localizedName != null) {
                name = localizedName
            }
            return Product(id, name, primary)
        }
    }
}
