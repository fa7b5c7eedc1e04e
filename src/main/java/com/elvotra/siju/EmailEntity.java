/*
 * Sugar ORM record with state, type, name, message, email and attachment-path columns, which can
 * also travel in a Parcel. writeToParcel and the private Parcel constructor must handle fields in
 * the same order: id, message, email, state, type, attachmentPath. name is not written, so a
 * rebuilt copy has a null name.
 */
package com.elvotra.siju;

import android.os.Parcel;
import android.os.Parcelable;

public class EmailEntity extends com.orm.SugarRecord implements Parcelable
{
    /**
     * Android looks up this static CREATOR to rebuild instances. Both overrides delegate to the
     * Impl methods.
     */
    public static final Parcelable.Creator<EmailEntity> CREATOR =
            new Parcelable.Creator<EmailEntity>()
            {
                public EmailEntity createFromParcelImpl(Parcel in)
                {
                    return new EmailEntity(in);
                }

                public EmailEntity[] newArrayImpl(int size)
                {
                    return new EmailEntity[size];
                }

                @Override
                public EmailEntity createFromParcel(Parcel parcel)
                {
                    return createFromParcelImpl(parcel);
                }

                @Override
                public EmailEntity[] newArray(int size)
                {
                    return newArrayImpl(size);
                }
            };
    Long id;
    @com.orm.dsl.Column(name = "state")
    int state;
    @com.orm.dsl.Column(name = "type")
    int type;
    @com.orm.dsl.Column(name = "name")
    String name;
    @com.orm.dsl.Column(name = "message")
    String message;
    @com.orm.dsl.Column(name = "email")
    String email;
    @com.orm.dsl.Column(name = "attachmentPath")
    String attachmentPath;

    public EmailEntity()
    {

    }

    /**
     * readValue with Long's class loader mirrors writeValue(getId()), so a null id for an unsaved
     * record comes back as null.
     */
    private EmailEntity(Parcel in)
    { /**Crear objeto desde el parcel*/

        this.setId((Long) in.readValue(Long.class.getClassLoader()));
        this.message = in.readString();
        this.email = in.readString();
        this.state = in.readInt();
        this.type = in.readInt();
        this.attachmentPath = in.readString();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public EmailEntity(String message, String email, String name, int state, int type, String attachmentPath)
    {
        this.message = message;
        this.name = name;
        this.email = email;
        this.state = state;
        this.type = type;
        this.attachmentPath = attachmentPath;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // writeValue is used rather than writeLong so that a null id can be written.
        parcel.writeValue(getId());
        parcel.writeString(message);
        parcel.writeString(email);
        parcel.writeInt(state);
        parcel.writeInt(type);
        parcel.writeString(attachmentPath);
    }
}
