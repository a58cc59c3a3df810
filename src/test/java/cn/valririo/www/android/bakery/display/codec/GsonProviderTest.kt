/*
 * Checks the shared Gson setup: empty strings in numeric fields, and times and dates written as
 * patterned strings.
 */
package cn.valririo.www.android.bakery.display.codec

import cn.valririo.www.android.bakery.display.vo.SdkBakeryKitchenBatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.sql.Time
import java.text.SimpleDateFormat
import java.util.Date

class GsonProviderTest {

    private val gson = GsonProvider.gson

    @Test
    fun emptyStringsInIntAndLongFieldsReadAsNull() {
        val batch = gson.fromJson(
            """{"actionType":"","productItems":[{"id":"7","state":"","finishDatetimeStamp":"","qty":2}]}""",
            SdkBakeryKitchenBatch::class.java
        )
        val item = batch.productItems!![0]
        // Empty actionType, state and finishDatetimeStamp are expected to read as 0 on the
        // non-null Kotlin fields, while the quoted "7" still parses to id 7.
        assertEquals("0 7 0 0", "${batch.actionType} ${item.id} ${item.state} ${item.finishDatetimeStamp}")
        // At top level, an empty string read as a boxed Int or Long gives null rather than 0.
        assertNull(gson.fromJson("\"\"", Int::class.javaObjectType))
        assertNull(gson.fromJson("\"\"", Long::class.javaObjectType))
    }

    @Test
    fun timesAndDatesUseTheirPatterns() {
        assertEquals("08:30:15", gson.fromJson("\"08:30:15\"", Time::class.java).toString())
        // Writing a Time must give the same HH:mm:ss string that reading accepts.
        assertEquals("\"08:30:15\"", gson.toJson(Time.valueOf("08:30:15")))
        // The expected Date is parsed with the same pattern in the JVM's default zone, so the
        // assert holds only if the Gson adapter parses in that zone too.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 20:30:15")
        assertEquals(date, gson.fromJson("\"2026-12-16 20:30:15\"", Date::class.java))
    }
}
