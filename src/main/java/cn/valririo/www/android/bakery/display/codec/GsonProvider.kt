/*
 * Builds the single shared Gson instance that the socket server uses to turn received JSON into
 * batch objects. Int and Long fields go through adapters that accept numbers written as strings
 * and map empty strings to null. java.sql.Time fields are read and written as HH:mm:ss text
 * through one formatter held by the object. Other Date fields use the yyyy-MM-dd HH:mm:ss pattern.
 */
package cn.valririo.www.android.bakery.display.codec

import android.annotation.SuppressLint
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.sql.Time
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat

object GsonProvider {

    /**
     * Each number adapter is registered for both the boxed and the primitive class because Gson
     * looks adapters up by exact type. HTML escaping is off, so characters such as < and = stay
     * literal in the output.
     */
    val gson: Gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .disableHtmlEscaping()
            .registerTypeAdapter(Int::class.javaObjectType, IntAdapter())
            .registerTypeAdapter(Int::class.javaPrimitiveType, IntAdapter())
            .registerTypeAdapter(Long::class.javaObjectType, LongAdapter())
            .registerTypeAdapter(Long::class.javaPrimitiveType, LongAdapter())
            .registerTypeAdapter(Time::class.java, TimeAdapter())
            .create()


    /**
     * Shared by every TimeAdapter. Parsing fills in only the time of day, so parsed values fall on
     * 1 January 1970 in the default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private val format: DateFormat = SimpleDateFormat("HH:mm:ss")


    /**
     * 空字符串解析成null
     */
    class IntAdapter : TypeAdapter<Number>() {

        override fun write(out: JsonWriter?, value: Number?) {
            out?.value(value)
        }

        // nextString also accepts a bare number token, so both 5 and "5" give 5, while "" gives
        // null. A non-numeric string makes toInt throw NumberFormatException.
        override fun read(reader: JsonReader?): Number? {
            if (reader?.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            val str = reader?.nextString()
            return if (str == null || str.isEmpty()) {
                null
            } else {
                str.toInt()
            }
        }
    }


    /**
     * 空字符串解析成null
     */
    class LongAdapter : TypeAdapter<Number>() {

        override fun write(out: JsonWriter?, value: Number?) {
            out?.value(value)
        }

        /**
         * Same rule as IntAdapter, but values beyond Int range, such as "3000000000", parse.
         */
        override fun read(reader: JsonReader?): Number? {
            if (reader?.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            val str = reader?.nextString()
            return if (str == null || str.isEmpty()) {
                null
            } else {
                str.toLong()
            }
        }
    }

    class TimeAdapter : TypeAdapter<Time>() {

        @Throws(IOException::class)
        override fun write(out: JsonWriter?, value: Time?) {
            out?.value(if (value == null) null else format.format(value))
        }

        @Throws(IOException::class)
        override fun read(reader: JsonReader?): Time? {
            if (reader?.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            try {
                // Text that does not match HH:mm:ss raises ParseException, which is rethrown as
                // JsonSyntaxException so Gson callers see its usual error type.
                val date = format.parse(reader?.nextString()!!)
                return Time(date.time)
            } catch (e: ParseException) {
                throw JsonSyntaxException(e)
            }
        }
    }
}
