package util

import app.branding.Booking
import observable.ObservableList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the selection lists: a bounded choice, and a store's products and employees taking new contents. */
class SelectionRulesTest {
    @Test
    fun selectionSetReplacesItsOldestItem() {
        val single = SelectionSet<String>(1)
        single.add("Haircut")
        single.add("Colour")
        assertEquals(listOf("Colour"), single.toList())

        // Capacity 2: a and b fill it, the second a is already held, and c drops the oldest, a,
        // leaving b and c.
        val pair = SelectionSet<String>(2)
        pair.addAll(listOf("a", "b", "a", "c")) // adding a held item changes nothing
        assertEquals(listOf("b", "c"), pair.toList())
    }

    private fun employee(id: Long, name: String, vararg productIds: Long) =
        Booking(id, name, "Lopez").apply { setProductIds(productIds.toList()) }

    @Test
    fun observableListMergesEqualItemsAndTellsWhetherItChanged() {
        val list = ObservableList<Booking>(0)
        assertTrue(list.replaceWith(listOf(employee(201, "Ana", 301, 302), employee(202, "Ben", 301))))
        val ana = list[0]

        // An equal item with new values is merged into the held one
        assertTrue(list.replaceWith(listOf(employee(201, "Ana", 301), employee(202, "Ben", 301))))
        // assertSame, not assertEquals: the merge keeps the held instance, so references taken
        // earlier see the new product ids.
        assertSame(ana, list[0])
        assertEquals(listOf(301L), ana.productIds)

        // The same contents again: nothing changed
        assertFalse(list.replaceWith(listOf(employee(201, "Ana", 301), employee(202, "Ben", 301))))
        // Another order, an added item, a removed item: changed
        assertTrue(list.replaceWith(listOf(employee(202, "Ben", 301), employee(201, "Ana", 301))))
        // A reorder moves the held instance rather than making a new one.
        assertSame(ana, list[1])
        assertTrue(list.replaceWith(listOf(employee(202, "Ben", 301), employee(201, "Ana", 301), employee(203, "Cy"))))
        assertTrue(list.replaceWith(listOf(employee(203, "Cy"))))
        assertEquals(listOf(203L), list.map { it.id })
    }
}
