/*
 * Models one chat message that Sugar ORM stores in the "messages" table and that Android passes
 * between components as a Parcelable. Column fields hold the text, sender email, type, state,
 * delivery flags and room link, while fields marked Ignore live only in memory and cache the
 * sender, the room and formatted timestamps. Constructors build a message either for local
 * sending, where the type comes from the attachment extension or a sticker check, or from a
 * Gson-decoded MessageData whose short keys match the fields' serialized names. Static helpers
 * compare two messages by day, sender or time gap and turn epoch milliseconds into display
 * strings, and the instance time getters format once and then reuse the cached text.
 */
package com.elvotra.siju;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.elvotra.siju.stickers.util.StickerLookup;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@com.orm.dsl.Table(name = "messages")
public class ChatMessage extends com.orm.SugarRecord implements Parcelable {

    /**
     * Sorts by database id, largest first, because s2 is compared to s1: ids 7, 3, 9 come out as
     * 9, 7, 3.
     */
    public static Comparator<ChatMessage> MessageIdComparator = (s1, s2) -> s2.getId().compareTo(s1.getId());

    /**
     * Android rebuilds instances through the private Parcel constructor, which must read values in
     * the same order that writeToParcel writes them.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(final Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(final int size) {
            return new ChatMessage[size];
        }
    };

    /**
     * This is not a column, so it is empty after a load from the database until getUser or
     * populate fills it.
     */
    @com.orm.dsl.Ignore
    public User user;

    /**
     * This is not a column and is filled only by populate.
     */
    @com.orm.dsl.Ignore
    public ChatRoom room;

    /**
     * This caches the result of getTimeCreated. An empty string counts as unset, so a format that
     * fails and returns "" is tried again on the next call.
     */
    @com.orm.dsl.Ignore
    private String timestampFormatted;

    @com.orm.dsl.Ignore
    private String timestampInfoFormatted;

    /**
     * This caches the result of getTimeDateSeparator. The first call's context and time flag fix
     * the text that every later call returns.
     */
    @com.orm.dsl.Ignore
    private String timestampDateSeparatorFormatted;

    @com.orm.dsl.Column(name = "isMe")
    boolean isMe;

    @com.orm.dsl.Column(name = "message")
    @com.google.gson.annotations.SerializedName("m")
    public String message;

    @com.orm.dsl.Column(name = "email")
    String email;

    @com.orm.dsl.Column(name = "state")
    int state;

    @com.orm.dsl.Column(name = "type")
    @com.google.gson.annotations.SerializedName("t")
    int type;

    /**
     * The value -1 here and in dayOfYearCreated means not yet computed. isMessageInSameDate fills
     * both fields on first use.
     */
    @com.orm.dsl.Ignore
    public int yearOfCreated = -1;

    @com.orm.dsl.Ignore
    public int dayOfYearCreated = -1;

    @com.orm.dsl.Column(name = "dateTime")
    @com.google.gson.annotations.SerializedName("dT")
    Long dateTime;

    @com.orm.dsl.Column(name = "attachmentPath")
    String attachmentPath;

    @com.orm.dsl.Column(name = "idUniqueReply")
    @com.google.gson.annotations.SerializedName("qM")
    private String idUniqueReply;

    @com.orm.dsl.Column(name = "idUnique")
    @com.google.gson.annotations.SerializedName("u")
    public String idUnique;

    @com.orm.dsl.Column(name = "sendReceive")
    public boolean sendReceive;

    @com.orm.dsl.Column(name = "sendSeen")
    public boolean sendSeen;

    @com.orm.dsl.Column(name = "timeReceive")
    public Long timeReceive;

    @com.orm.dsl.Column(name = "timeSeen")
    public Long timeSeen;

    @com.orm.dsl.Column(name = "sendIntents")
    int sendIntents;

    @com.orm.dsl.Column(name = "roomID")
    public Long roomID;

    @com.orm.dsl.Column(name = "isIncomplete")
    public boolean isIncomplete;

    @com.orm.dsl.Column(name = "messageT")
    String messageT;

    @com.orm.dsl.Column(name = "language")
    int language;

    @com.orm.dsl.Column(name = "size")
    public Long size;

    @com.orm.dsl.Column(name = "attachmentName")
    public String attachmentName;

    @com.orm.dsl.Column(name = "attachmentState")
    int attachmentState;

    @com.orm.dsl.Column(name = "uID")
    public Long uID;

    /**
     * getLastMessageID skips rows where this column is empty, so the "" default marks a message
     * that has no messageID yet.
     */
    @com.orm.dsl.Column(name = "messageID")
    public String messageID = "";

    @com.orm.dsl.Column(name = "idEmail")
    public String idEmail;

    @com.orm.dsl.Column(name = "valueJson")
    @com.google.gson.annotations.SerializedName("vj")
    public String valueJson;

    @com.orm.dsl.Column(name = "isHidden")
    int isHidden;

    /**
     * Strings start empty and numbers start at zero, so a new record has no null text, email or
     * path. Columns not set here, such as size, uID, valueJson and idUniqueReply, stay null.
     */
    public ChatMessage() {
        super();
        this.isMe = false;
        this.message = "";
        this.email = "";
        this.state = 0;
        this.type = 0;
        this.dateTime = 0L;
        this.attachmentPath = "";
        this.idUnique = "";
        this.sendIntents = 0;
        this.roomID = 0L;
        this.isIncomplete = false;
    }

    public ChatMessage(
            final Long id,
            final Boolean isme,
            final String message,
            final String email,
            final int state,
            final int type,
            final Long dateTime,
            final String attachmentPath,
            final String idUnique,
            final int sendIntents,
            final int language,
            final Long roomID,
            final boolean isIncomplete) {

        super();
        // isme is a Boolean unboxed into the primitive field, so passing null throws
        // NullPointerException.
        this.isMe = isme;
        this.message = message;
        this.email = email;
        this.state = state;
        this.type = type;
        this.dateTime = dateTime;
        this.attachmentPath = attachmentPath;
        this.idUnique = idUnique;
        this.sendIntents = sendIntents;
        this.roomID = roomID;
        this.isIncomplete = isIncomplete;
    }

    /**
     * Only type and email are set. Other reference columns keep Java defaults, so message,
     * dateTime and roomID are null on this record.
     */
    public ChatMessage(
            final Long id,
            final int type,
            final String email) {

        super();
        this.type = type;
        this.email = email;
    }

    /**
     * Builds an outgoing message stamped with the current time.
     */
    public ChatMessage(final Context context, final Boolean isme, final String message, final String email, final int state, final String attachmentPath, final Long roomID) {
        super();
        this.isMe = isme;
        this.message = message;
        this.email = email;
        this.state = state;
        // The extension is computed even when the path is empty, but it is used only when the path
        // is non-empty.
        String extension = FileNameUtils.getExtension(attachmentPath);
        boolean isSticker = new StickerLookup(context).isValidCode(message);

        int defType = 1;
        if (isSticker) {
            defType = 21;
        }

        // A non-empty attachment path picks the type from its extension and overrides the sticker
        // check. Without an attachment, plain text gets type 1 and a valid sticker code gets type
        // 21. attachmentPath must not be null here, because isEmpty is called on it.
        this.type = !attachmentPath.isEmpty() ? StorageUtils.getAttachmentType(extension) : defType;
        this.dateTime = System.currentTimeMillis();
        this.attachmentPath = attachmentPath;
        // The unique id is derived from this creation time and a fixed email literal through
        // MainActivity.generateRandomId.
        this.idUnique = MainActivity.generateRandomId(this.dateTime, "user@mail.example");
        this.sendIntents = 0;
        this.roomID = roomID;
        this.isIncomplete = false;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; reordering one side shifts
     * every later value. isIncomplete, sendReceive, sendSeen, timeReceive, timeSeen, idEmail,
     * messageID and isHidden are not carried across, so they come back as their defaults.
     */
    private ChatMessage(final Parcel in) {
        this.setId(in.readLong());
        this.isMe = in.readByte() != 0;
        this.message = in.readString();
        this.email = in.readString();
        this.state = in.readInt();
        this.type = in.readInt();
        this.dateTime = in.readLong();
        this.attachmentPath = in.readString();
        this.idUnique = in.readString();
        this.sendIntents = in.readInt();
        this.roomID = in.readLong();
        this.messageT = in.readString();
        this.language = in.readInt();
        // size and uID are written as 0 when they are null, so here they come back as 0 rather
        // than null.
        this.size = in.readLong();
        this.attachmentName = in.readString();
        this.attachmentState = in.readInt();
        this.uID = in.readLong();
        this.valueJson = in.readString();
        this.idUniqueReply = in.readString();
    }

    /**
     * Builds a received message from a decoded payload. The attachment path starts empty, and the
     * reply id and the background come from the payload.
     */
    public ChatMessage(final MessageData data, final Boolean isme, final String email, final int state, final long roomID) {
        super();
        this.isMe = isme;
        this.message = data.text;
        this.email = email;
        this.state = state;
        this.type = data.type;
        this.dateTime = data.dateTime;
        this.attachmentPath = "";
        this.idUnique = data.idUnique;
        this.sendIntents = 0;
        this.roomID = roomID;
        this.isIncomplete = false;
        setUniqueQuotedMessage(data.idUniqueReply);
        // Background.toString produces a one-key JSON object that getJSONValue later parses.
        // data.background must be non-null here.
        this.valueJson = data.background.toString();
    }

    /**
     * Compares whole days since the epoch in UTC, using 86400000 ms per day, not local calendar
     * days. For example, millis 86399999 fall on day 0 and 86400000 on day 1. So near local
     * midnight a message can get the full date even though it was sent the same local day.
     */
    public static String formatTime(final long millis) {
        long today = System.currentTimeMillis() / 86400000L;
        long messageDay = millis / 86400000L;
        if (today == messageDay) {
            return justTime(millis);
        }
        return timeWithDate(millis);
    }

    /**
     * Fetches every row for this email that has a non-empty messageID and returns the last one in
     * the list Sugar returns. It returns null when there are no such rows.
     */
    public static String getLastMessageID(final String mensagemPara) {

        List<ChatMessage> messages = ChatMessage.find(ChatMessage.class, "email = ? AND messageID != ''", mensagemPara);
        if (messages != null && messages.size() > 0) {
            String messageID = messages.get(messages.size() - 1).messageID;
            Log.d("messageID", "messageID " + messageID);
            return messageID;
        }
        return null;
    }

    /**
     * When both messages already have cached year and day fields, they are compared directly.
     * Otherwise both are computed with Calendar in the default time zone and cached on both
     * messages, so later comparisons while walking a list skip the Calendar work.
     */
    public static boolean isMessageInSameDate(final ChatMessage actual, final ChatMessage other) {
        boolean sameDay = false;
        if (actual.yearOfCreated == -1 || other.yearOfCreated == -1) {

            Calendar dateActual = Calendar.getInstance();
            Calendar dateOther = Calendar.getInstance();
            dateActual.setTimeInMillis(actual.dateTime);
            dateOther.setTimeInMillis(other.dateTime);

            sameDay = dateActual.get(Calendar.YEAR) == dateOther.get(Calendar.YEAR) &&
                    dateActual.get(Calendar.DAY_OF_YEAR) == dateOther.get(Calendar.DAY_OF_YEAR);

            actual.dayOfYearCreated = dateActual.get(Calendar.DAY_OF_YEAR);
            actual.yearOfCreated = dateActual.get(Calendar.YEAR);
            other.dayOfYearCreated = dateOther.get(Calendar.DAY_OF_YEAR);
            other.yearOfCreated = dateOther.get(Calendar.YEAR);

        } else {
            sameDay = actual.yearOfCreated == other.yearOfCreated && actual.dayOfYearCreated == other.dayOfYearCreated;
        }

        return sameDay;
    }

    /**
     * The difference is first minus second, so first should be the later message. For example,
     * first at 10:30 and second at 10:00 with minutes 15 gives 30 >= 15, which is true. A negative
     * difference never passes the minutes test.
     */
    public static boolean isMessageMoreXMinutes(final ChatMessage first, final ChatMessage second, final int minutes) {

        boolean moreMinutes = false;

        Calendar dateActual = Calendar.getInstance();
        Calendar dateOther = Calendar.getInstance();
        dateActual.setTimeInMillis(second.dateTime);
        dateOther.setTimeInMillis(first.dateTime);

        long difference = dateOther.getTime().getTime() - dateActual.getTime().getTime();

        long minutesBetween = difference / 1000 / 60;

        // When minutes is at least one day, a message on the next calendar day also counts even if
        // fewer than 1440 minutes passed. For example, 23:50 and 00:10 give only 20 minutes but
        // still return true. This check applies only within the same calendar year.
        boolean nextDay = minutes >= 24 * 60 && dateActual.get(Calendar.YEAR) == dateOther.get(Calendar.YEAR) &&
                dateActual.get(Calendar.DAY_OF_YEAR) + 1 == dateOther.get(Calendar.DAY_OF_YEAR);

        moreMinutes = minutesBetween >= minutes || nextDay;
        return moreMinutes;
    }

    /**
     * Two of my own messages always match, two messages from others match only when their emails
     * are equal, and a mixed pair never matches. actual.email must be non-null for the second
     * case.
     */
    public static boolean isMessageSamePerson(final ChatMessage actual, final ChatMessage other) {
        return (!actual.isMe && !other.isMe && actual.email.equals(other.email)) ||
                (actual.isMe && other.isMe);
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker in the default locale. Any exception, including
     * unboxing a null dateTime inside the try, yields an empty string.
     */
    public static String justTime(final Long dateTime) {
        String timeOfMsg = "";
        try {
            Timestamp timeCreate = new Timestamp(dateTime);
            Date dateCreate = new Date(timeCreate.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            timeOfMsg = sdf.format(dateCreate);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return timeOfMsg;
    }


    /**
     * Builds a relative label. Same day and same hour gives minutes ago, same day otherwise gives
     * the localized today string, and the previous day-of-year gives yesterday. Anything older
     * gives the day digits and full month name, with a two-digit year only for other years. A null
     * context returns "" at once.
     */
    public static String timeSeparatorStyle(final long dateTime, final Context context, final boolean time, final boolean convertoToLowerCase) {


        if (context == null) {
            return "";
        }


        String timeOfMsg = "";


        try {

            Calendar dateActual = Calendar.getInstance();
            Calendar dateOther = Calendar.getInstance();

            dateOther.setTimeInMillis(dateTime);
            dateActual.setTimeInMillis(System.currentTimeMillis());

            boolean sameDay = dateOther.get(Calendar.YEAR) == dateActual.get(Calendar.YEAR) &&
                    dateOther.get(Calendar.DAY_OF_YEAR) == dateActual.get(Calendar.DAY_OF_YEAR);

            if (sameDay) {

                // Only the hour fields are compared, so a message at 10:59 seen at 11:00 already
                // falls through to the today label.
                boolean isToday = dateOther.get(Calendar.HOUR_OF_DAY) == dateActual.get(Calendar.HOUR_OF_DAY);

                if (isToday) {
                    // For example, a message at 14:05 seen at 14:09 gives 4 and returns "4 min". A
                    // difference below 1 returns "ahora" and exactly 1 returns "un min".
                    int minute = dateActual.get(Calendar.MINUTE) - dateOther.get(Calendar.MINUTE);

                    if (minute <= 1) {
                        String now = "ahora";
                        if (minute < 1) {
                            return now;
                        }

                        return "un min";
                    }
                    return minute + " min";
                }

                if (time) {
                    // convertoToLowerCase only chooses the joiner between the day word and the
                    // time: " a las " when true, " · " when false.
                    timeOfMsg = context.getString(R.string.today) + (convertoToLowerCase ? " a las " : " · ") + justTime(dateTime);
                } else {
                    timeOfMsg = context.getString(R.string.today);
                }

                return timeOfMsg;
            }

            // Yesterday means day-of-year plus one within the same calendar year.
            boolean isYesterday = dateOther.get(Calendar.YEAR) == dateActual.get(Calendar.YEAR) &&
                    dateOther.get(Calendar.DAY_OF_YEAR) + 1 == dateActual.get(Calendar.DAY_OF_YEAR);

            if (isYesterday) {

                if (time) {
                    timeOfMsg = context.getString(R.string.yesterday) + (convertoToLowerCase ? " a las " : " · ") + justTime(dateTime);
                } else {
                    timeOfMsg = context.getString(R.string.yesterday);
                }

                return timeOfMsg;
            }

            boolean sameYear = dateOther.get(Calendar.YEAR) == dateActual.get(Calendar.YEAR);

            Timestamp timeCreate = new Timestamp(dateTime);
            Date dateCreate = new Date(timeCreate.getTime());
            // sdfDate adds a two-digit year and is used only for other years, while sdfDateYear
            // has no year and is used within the current year. Neither pattern has separators, so
            // the day digits run straight into the month name.
            SimpleDateFormat sdfDate = new SimpleDateFormat("ddMMMMyy", Locale.getDefault());
            SimpleDateFormat sdfDateYear = new SimpleDateFormat("ddMMMM", Locale.getDefault());

            if (sameYear) {

                if (time) {
                    timeOfMsg = sdfDateYear.format(dateCreate) + " · " + justTime(dateTime);
                } else {
                    timeOfMsg = sdfDateYear.format(dateCreate);
                }
            } else {

                if (time) {
                    timeOfMsg = sdfDate.format(dateCreate) + " · " + justTime(dateTime);
                } else {
                    timeOfMsg = sdfDate.format(dateCreate);
                }

            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return timeOfMsg;
    }

    /**
     * Formats the day, full month name and four-digit year joined by slashes, then the 12-hour
     * time with its AM/PM marker, in the default locale. It returns "" on failure.
     */
    public static String timeWithDate(final long dateTime) {
        String timeOfMsg = "";
        try {
            Timestamp timeCreate = new Timestamp(dateTime);
            Date dateCreate = new Date(timeCreate.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MMMM/yyyy hh:mm a", Locale.getDefault());
            timeOfMsg = sdf.format(dateCreate);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return timeOfMsg;
    }

    /**
     * Only type codes 1, 2, 4, 5, 6, 14 and 21 can be quoted. Of these, 1 and 21 are the text and
     * sticker types that the sending constructor assigns.
     */
    public boolean canBeQuoted() {
        return type == 1 || type == 2 ||
                type == 14 || type == 21
                || type == 6
                || type == 5
                || type == 4;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIdEmail() {
        return idEmail;
    }

    /**
     * A null valueJson gives an empty object, and malformed JSON is logged and also gives an empty
     * object, so callers never receive null.
     */
    public org.json.JSONObject getJSONValue() {
        try {
            if (valueJson == null) {
                return new org.json.JSONObject("{}");
            }
            return new org.json.JSONObject(valueJson);

        } catch (org.json.JSONException e) {
            e.printStackTrace();
            return new org.json.JSONObject();
        }
    }

    /**
     * Long text is cut down for display. Above previewLength characters, messages from the fixed
     * email are cut to maxLength when longer than it and otherwise returned whole, while all
     * others are cut to previewLength. The result is trimmed. For example, if previewLength were
     * 100, a 150-character message from another email would return its first 100 characters. email
     * must be non-null whenever the text exceeds previewLength.
     */
    public String getMessage() {

        if (message == null) {
            return "";
        }

        String aux = message;
        if (message.length() > IntentKeys.Constants.previewLength) {
            if (email.equals("user@mail.example") && message.length() > IntentKeys.Constants.maxLength) {
                aux = message.substring(0, IntentKeys.Constants.maxLength);
            } else if (email.equals("user@mail.example")) {
                //me devolvo todo el texto
            } else {
                aux = message.substring(0, IntentKeys.Constants.previewLength);
            }
        }

        return aux.trim();
    }

    /**
     * An empty or null reply id returns null without querying. When several rows share that
     * idUnique, the first one returned is used.
     */
    public ChatMessage getMessageQuoted() {
        if (getUniqueQuotedMessage().isEmpty()) {
            return null;
        }

        List<ChatMessage> messages = ChatMessage.find(ChatMessage.class, "idUnique = ? ", idUniqueReply);
        if (messages != null && messages.size() > 0) {
            return messages.get(0);
        }
        return null;
    }

    /**
     * This queries the database on every call. populate keeps the result in room.
     */
    public ChatRoom getRoom() {
        return ChatRoom.findById(ChatRoom.class, roomID);
    }

    public Long getRoomId() {
        if (roomID == null) {
            return 0L;
        }

        return roomID;
    }

    /**
     * Formats once with justTime and reuses the cached text until it is empty again.
     */
    public String getTimeCreated() {
        if (!TextUtils.isEmpty(timestampFormatted)) {
            return timestampFormatted;
        }
        timestampFormatted = justTime(dateTime);
        return timestampFormatted;
    }

    /**
     * context and time matter only until the first non-empty result is cached. Later calls return
     * the cached label whatever arguments they pass.
     */
    public String getTimeDateSeparator(final Context context, final boolean time) {
        if (!TextUtils.isEmpty(timestampDateSeparatorFormatted)) {
            return timestampDateSeparatorFormatted;
        }
        timestampDateSeparatorFormatted = timeSeparatorStyle(dateTime, context, time, false);
        return timestampDateSeparatorFormatted;
    }

    /**
     * Same caching as getTimeCreated, but the text comes from timeWithDate.
     */
    public String getTimeInfoCreated() {
        if (!TextUtils.isEmpty(timestampInfoFormatted)) {
            return timestampInfoFormatted;
        }
        timestampInfoFormatted = timeWithDate(dateTime);
        return timestampInfoFormatted;
    }

    /**
     * Maps a null reply id to "", so callers can test isEmpty without a null check.
     */
    public String getUniqueQuotedMessage() {
        if (idUniqueReply == null) {
            return "";
        }

        return idUniqueReply;
    }

    /**
     * Looks up the sender by email through ContactManager and keeps the result in user. A null
     * result is looked up again on the next call.
     */
    public User getUser(final Context context) {
        if (user == null) {
            user = ContactManager.getInstance(context).getUserByEmail(email);
            return user;
        } else {
            return user;
        }
    }

    public Long getuID() {
        return uID;
    }

    public boolean isIncomplete() {
        return isIncomplete;
    }

    /**
     * Fills the two in-memory references so views can read user and room directly. The room lookup
     * hits the database each time this runs.
     */
    public void populate(final Context context, final AppSettings appSettings) {
        user = getUser(context);
        room = getRoom();
    }

    public void setAttachmentName(final String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setAttachmentPath(final String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public void setDate(final Long dateTime) {
        this.dateTime = dateTime;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setIdEmail(final String idEmail) {
        this.idEmail = idEmail;
    }

    public void setIdUnique(final String idUnique) {
        this.idUnique = idUnique;
    }

    public void setIncomplete(final boolean incomplete) {
        this.isIncomplete = incomplete;
    }

    public void setIsme(final Boolean isme) {
        this.isMe = isme;
    }

    public void setMessage(final String message) {
        this.message = message;
    }


    public void setRoomID(final Long roomID) {
        this.roomID = roomID;
    }

    public void setSize(final Long size) {
        this.size = size;
    }

    public void setState(final int state) {
        this.state = state;
    }


    public void setType(final int type) {
        this.type = type;
    }

    /**
     * Accepts null, which getUniqueQuotedMessage reports as "".
     */
    public void setUniqueQuotedMessage(final String id) {
        idUniqueReply = id;
    }

    public void setuID(final Long uID) {
        this.uID = uID;
    }

    @Override
    public String toString() {
        return "Message {" +
                "_id='" + getId() + '\'' +
                ", isMe='" + isMe + '\'' +
                ", message='" + message + '\'' +
                ", email='" + email + '\'' +
                ", type='" + type + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", attachmentPath='" + attachmentPath + '\'' +
                ", idUnique='" + idUnique + '\'' +
                ", sendIntents='" + sendIntents + '\'' +
                ", roomID='" + roomID + '\'' +
                ", translate='" + messageT + '\'' +
                ", isIncomplete='" + isIncomplete + '\'' +
                ", uID='" + uID + '\'' +
                ", size='" + (size != null ? size : "null") + '\'' +
                ", attachmentName='" + (attachmentName != null ? attachmentName : "null") + '\'' +
                ", attachmentState='" + attachmentState + '\'' +
                ", valuejson='" + valueJson + '\'' +
                ", messageT='" + messageT + '\'' +
                ", language='" + language + '\'' +
                ", sendReceive='" + sendReceive + '\'' +
                ", sendSeen='" + sendSeen + '\'' +
                ", state=" + state +
                ", replyTo=" + idUniqueReply +
                '}';
    }

    /**
     * getId(), dateTime and roomID are unboxed here, so they must be non-null; a record that Sugar
     * has not saved yet has a null id. size and uID are written as 0 when they are null.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(getId());
        dest.writeByte((byte) (this.isMe ? 1 : 0));
        dest.writeString(this.message);
        dest.writeString(this.email);
        dest.writeInt(this.state);
        dest.writeInt(this.type);
        dest.writeLong(this.dateTime);
        dest.writeString(this.attachmentPath);
        dest.writeString(this.idUnique);
        dest.writeInt(this.sendIntents);
        dest.writeLong(this.roomID);
        dest.writeString(this.messageT);
        dest.writeInt(this.language);
        dest.writeLong(size == null ? 0 : size);
        dest.writeString(this.attachmentName);
        dest.writeInt(this.attachmentState);
        dest.writeLong(uID == null ? 0 : uID);
        dest.writeString(this.valueJson);
        dest.writeString(this.idUniqueReply);
    }

    /**
     * Gson fills color from the "background" key, and toString writes the same one-key shape back
     * out so it can be stored in valueJson.
     */
    public class Background {
        @com.google.gson.annotations.SerializedName("background")
        String color;

        @NonNull
        @Override
        public String toString() {
            return "{\"background\":\"" + color + "\"}";
        }
    }

    /**
     * Gson target for incoming payloads. The keys m, t, dT, u and qM match ChatMessage's own
     * serialized names, and the background object is read from the "vJ" key.
     */
    public class MessageData {

        @com.google.gson.annotations.SerializedName("m")
        public String text;

        @com.google.gson.annotations.SerializedName("t")
        int type;

        @com.google.gson.annotations.SerializedName("dT")
        Long dateTime;

        @com.google.gson.annotations.SerializedName("u")
        public String idUnique;

        @com.google.gson.annotations.SerializedName("qM")
        public String idUniqueReply;

        @com.google.gson.annotations.SerializedName("vJ")
        public Background background;
    }


}
