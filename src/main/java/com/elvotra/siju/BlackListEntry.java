/*
 * Persists blocked email addresses as Sugar ORM records in the black_list table and formats their
 * timestamps for display. addToBlackList and removeFromBlackList both query rows by email. Fields
 * marked @Ignore are kept out of the table.
 */
package com.elvotra.siju;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@com.orm.dsl.Table(name = "black_list")
public class BlackListEntry extends com.orm.SugarRecord {

    /**
     * Cache for getTimeCreated; not stored in the table.
     */
    @com.orm.dsl.Ignore
    private String    timestampFormatted;

    @com.orm.dsl.Ignore
    private String timestampDateSeparatorFormatted;

    /**
     * Stored columns: the creation time in milliseconds, the address, and a contact id that
     * addToBlackList sets to 0.
     */
    Long            dateTime;
    String      email;
    Long idContact;

    public BlackListEntry() {}

    public BlackListEntry(Long date,Long id_contact,String email) {
        this.dateTime = date;
        this.idContact=id_contact;
        this.email=email;
    }

    /**
     * Adding is idempotent. If any row already has this email, the first match is returned and
     * nothing is saved; otherwise a new row is stamped with the current time and saved.
     */
    public static BlackListEntry addToBlackList(String email)
    {
        List<BlackListEntry> emailFinded=BlackListEntry.find(BlackListEntry.class,"email = ?", email);

        if (emailFinded.size()==0)
        {
            Long dateTime = System.currentTimeMillis();
            BlackListEntry entryContact=new BlackListEntry(dateTime,Long.valueOf(0),email);
            entryContact.save();
            return entryContact;
        }
        return emailFinded.get(0);

    }

    /**
     * Formats a millisecond time as hh:mm in the default locale, a 12-hour clock without AM/PM, so
     * 14:05 shows as 02:05. Any exception, for example from a null date, yields an empty string.
     */
    private String justTime(Long date)
    {
        String stimeStap="";
        try{

            java.sql.Timestamp timeStamp = new java.sql.Timestamp(date);
            Date myDate = new Date(timeStamp.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm", java.util.Locale.getDefault());
            stimeStap = sdf.format(myDate);

        }catch(Exception Ex) {
            Ex.printStackTrace();
            stimeStap="";
        }
        return stimeStap;
    }

    /**
     * Deletes every row with this email, reloading each one by id before deleting it; an email
     * with no rows does nothing.
     */
    public static void removeFromBlackList(String email)
    {
        List<BlackListEntry> emailFinded=BlackListEntry.find(BlackListEntry.class,"email = ?", email);

        for (BlackListEntry remove :emailFinded
             ) {
            BlackListEntry dataDelete = BlackListEntry.findById(BlackListEntry.class, remove.getId());
            dataDelete.delete();
        }
    }


    public Long getDate() {
        return dateTime;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Formats once and reuses the cached text; an empty result is recomputed on the next call.
     */
    public String getTimeCreated() {
        if (!TextUtils.isEmpty(timestampFormatted)) return timestampFormatted;
        timestampFormatted = justTime(dateTime);
        return timestampFormatted;
    }

    public void setDate(Long dateTime) {
        this.dateTime = dateTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Describes how long ago timeStamp was relative to now. On the same day and hour, minutes come
     * from subtracting the minute fields: at 10:15, a stamp of 10:12 gives 3 and "Hace 3 minutos",
     * 10:14 gives "Un minuto", and 10:15 gives "Menos de un minuto". The same day at another hour
     * gives "A las " plus hh:mm. The previous day in the same calendar year gives the yesterday
     * string, and anything else is formatted as d/MM/yy. Exceptions return an empty string.
     */
    String timeSeparatorStyle(long timeStamp,Context context) {
        try {
            Calendar roomCal = Calendar.getInstance();
            Calendar systemCal = Calendar.getInstance();
            roomCal.setTimeInMillis(timeStamp);
            systemCal.setTimeInMillis(System.currentTimeMillis());

            if(roomCal.get(Calendar.YEAR) == systemCal.get(Calendar.YEAR)
                    && roomCal.get(Calendar.DAY_OF_YEAR) == systemCal.get(Calendar.DAY_OF_YEAR)
                    && context != null) {
                if(roomCal.get(Calendar.HOUR_OF_DAY) == systemCal.get(Calendar.HOUR_OF_DAY)) {
                    int minutes = systemCal.get(Calendar.MINUTE) - roomCal.get(Calendar.MINUTE);
                    if (minutes > 1) return ("Hace " + minutes + " minutos");
                    else return ((minutes < 1) ? "Menos de un minuto" : "Un minuto");
                }
                else return ("A las " + justTime(timeStamp));
            } else if(roomCal.get(Calendar.YEAR) == systemCal.get(Calendar.YEAR)
                    && roomCal.get(Calendar.DAY_OF_YEAR) + 1 == systemCal.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.yesterday);
            } else {
                java.sql.Timestamp timeStamp2 = new java.sql.Timestamp(timeStamp);
                Date myDate = new Date(timeStamp2.getTime());
                SimpleDateFormat sdf = new SimpleDateFormat("d/MM/yy", java.util.Locale.getDefault());
                return sdf.format(myDate);
            }
        } catch(Exception Ex) {
            Ex.printStackTrace();
            return "";
        }
    }
}
