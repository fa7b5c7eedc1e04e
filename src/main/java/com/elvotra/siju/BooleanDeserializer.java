package com.elvotra.siju;

import java.lang.reflect.Type;

public class BooleanDeserializer implements com.google.b.k
{
    /**
     * a() only forwards, so deserializeBoolean can also be called directly for a typed Boolean
     * result.
     */
    @Override
    public Object a(final com.google.b.l parser, final Type types, final com.google.b.j deserializationContext)
    {
        return deserializeBoolean(parser, types, deserializationContext);
    }

    public Boolean deserializeBoolean(final com.google.b.l parser, final Type types, final com.google.b.j deserializationContext)
    {
        // Maps 0 to false and 1 to true; any other value yields null
        final int i = parser.e();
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
