package com.velmeren.Helpers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class MoneySerializer : JsonSerializer<Double>, JsonDeserializer<Double> {
    // This is the callback used by Gson when converting the object into Json
    override fun serialize(value: Double, type: Type, context: JsonSerializationContext): JsonElement {
        // JSON cannot hold NaN or infinity, so such values are written as 0.
        return if (value.isNaN() || value.isInfinite())
            JsonPrimitive(0)
        else
            JsonPrimitive(Money.roundToCents(value))
    }

    // This is the callback used when parsing Json
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Double {
        // Incoming amounts are rounded to cents too, so both directions agree on precision.
        return Money.roundToCents(json.asDouble)
    }

}
