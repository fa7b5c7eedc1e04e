package com.elvotra.siju;

import java.lang.reflect.Type;

public class BooleanDeserializer implements com.google.gson.JsonDeserializer<Boolean>
{
    /**
     * deserialize() only forwards, so deserializeBoolean can also be called directly for a typed Boolean
     * result.
     */
    @Override
    public Boolean deserialize(final com.google.gson.JsonElement parser, final Type types, final com.google.gson.JsonDeserializationContext deserializationContext)
    {
        return deserializeBoolean(parser, types, deserializationContext);
    }

    public Boolean deserializeBoolean(final com.google.gson.JsonElement parser, final Type types, final com.google.gson.JsonDeserializationContext deserializationContext)
    {
        // Maps 0 to false and 1 to true; any other value yields null
        final int i = parser.getAsInt();
        final Boolean result;

        switch (i)
        {
            case 0: result = false; break;
            case 1: result = true; break;

            default:
                return null;
        }

        return result;
    }
}
