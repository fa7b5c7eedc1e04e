/*
 * Sugar ORM record for the "Email" table, one row per message. Sender and recipient lists are
 * stored as comma-joined strings. They are written from InternetAddress lists by the set methods
 * and read back either as InternetAddress arrays through Rfc822Tokenizer or as plain string lists.
 * The body column holds a file path that getMessage parses as MIME. Attachments live as EmailPart
 * rows whose root is this record's id, so setAttachments and getAttachments need a saved row.
 * Fields marked @Ignore are filled in memory only: populate fills the display fields, and
 * getTimeDateSeparator caches its label.
 */
package com.elvotra.siju;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.orm.dsl.Column;
import com.orm.dsl.Ignore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.annotation.Nullable;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

@com.orm.dsl.Table(name = "Email")
public class EmailMessage extends com.orm.SugarRecord {
    /**
     * Zero-length array passed to toArray so every parser returns a typed InternetAddress[];
     * toArray allocates a new array when the list is non-empty.
     */
    private static final InternetAddress[] EMPTY_ADDRESS_ARRAY = new InternetAddress[0];
    //elementos iniciales con los que llega al ser recibidos
    @Column(name = "subject")
    String header;
    /**
     * Comma-joined sender addresses written by setFrom; the to, cc and bcc columns use the same
     * format.
     */
    @Column(name = "fromAddress")
    String from;
    /**
     * Milliseconds since the epoch; the formatters wrap it in Timestamp and Calendar.
     * getTimeDateSeparator unboxes it, so it must be non-null there.
     */
    @Column(name = "dateTime")
    Long date; // fecha en la que fue recibido es tipo timestamp
    @Column(name = "uID")
    Long uID;
    @Column(name = "attachmentCant")
    int attachmentCant;
    /**
     * Path of a file holding the raw MIME message, which getBody wraps in a File and getMessage
     * parses.
     */
    @Column(name = "body")
    String body;



    @Column(name = "id_content")
    String id_content;
    /**
     * Address lists held in memory only; the list constructor fills them alongside their joined
     * columns, while the string constructor leaves them null.
     */
    @Ignore
    List<InternetAddress> from_address;

    @Ignore
    String name;

    @Ignore
    List<InternetAddress> to_address;

    @Ignore
    List<InternetAddress> cc_address;

    @Ignore
    List<InternetAddress> bcc_address;

    /**
     * Filled by populate from the sender's display address and may stay null when no contact
     * matches.
     */
    @Ignore
    @Nullable public com.github.tamir7.contacts.Contact contact;

    private  @Column(name="recipient_to")String to;

    private  @Column(name="recipient_cc")String ccRecipients;

    private  @Column(name="recipient_bcc")String bcc;

    @Column(name="status")
    private int status;

    private  @Column(name="size")int size;

    /**
     * Attachments handed to the list constructor; they are not written to the table here, only by
     * setAttachments as EmailPart rows.
     */
    public @Ignore List<Attachment> attachmentsList;

    public @Ignore List<AttachmentViewInfo> extraAttachments;

    @Column(name = "attachmentList")String attachmentlistText;

    public @Column(name = "isMessageIncomplete")boolean isMessageIncomplete;

    /**
     * Raw preview text; getPreviewContent runs it through PreviewTextFormatter.
     */
    @Column(name = "mPreviewText") String mPreviewText;





    /**
     * IMAP-style flags, each false until its setter runs; all are persisted and shown by toString.
     */
    @Column(name="Flagged")
    boolean Flagged=false;
    @Column(name="Answered")
    boolean Answered=false;
    @Column(name="Deleted")
    boolean Deleted=false;
    @Column(name="Seen")
    boolean Seen=false;
    @Column(name="Draft")
    boolean Draft=false;
    @Column(name="Recent")
    boolean Recent=false;

    @Column(name="Forwarded")
    boolean Forwarded=false;

    @Column(name="sendIntent")

    public int sendIntent;



    /**
     * -1 until setFolder assigns a folder.
     */
    @Column(name="Folder") int folder=-1;

    public @Ignore  CharSequence fromForDisplay;  // title of conversation
    public @Ignore CharSequence displayName;

    public @Ignore int yearOfCreated=-1;

    public @Ignore int dayOfYearCreated=-1;

    private @Ignore String timestampInfoFormatted;

    private @Ignore String timestampFormatted;

    /**
     * Once non-empty it is returned as is, even if a later call passes a different withTime or the
     * clock has moved on.
     */
    private @Ignore String timestampDateSeparatorFormatted; // cache del texto devuelto por getTimeDateSeparator



    /**
     * Sugar ORM builds records from rows through this public no-argument constructor.
     */
    public EmailMessage(){



    }

    /**
     * Formats the epoch value as "hh:mm", a 12-hour clock with no AM/PM marker in the default
     * locale, so 13:05 becomes "01:05". Any exception yields an empty string.
     */
    private String justTime(Long longTimestamp) {
        try {
            Timestamp timeStamp = new Timestamp(longTimestamp);
            Date date = new Date(timeStamp.getTime());
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
            return outputDateFormat.format(date);
        } catch (Exception es) {
            es.printStackTrace();
            return "";
        }

    }

    /**
     * Builds a relative label for a timestamp: minutes or "today" for the current day, "yesterday"
     * for the day before in the same year, and otherwise a short date, each optionally followed by
     * the time.
     */
    private String timeSeparatorStyle(long timeStamp, Context context, boolean withTime) {
        try {

            Calendar messageCalendar = Calendar.getInstance();
            Calendar nowCalendar = Calendar.getInstance();
            messageCalendar.setTimeInMillis(timeStamp);
            nowCalendar.setTimeInMillis(System.currentTimeMillis());

            boolean sameYear =
                    (messageCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR));
            boolean sameDay =
                    (messageCalendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR));
            // The today branch needs context for R.string.today, so a null context skips it.
            boolean shouldShowTime = sameYear&&sameDay && context!=null;
            if (shouldShowTime) {
                boolean sameHour = (messageCalendar.get(Calendar.HOUR_OF_DAY) ==
                        nowCalendar.get(Calendar.HOUR_OF_DAY));
                // True when the current minute minus the message minute is at most 1. For example,
                // now 10:40 and message 10:15 give a gap of 25, so this is false and the result is
                // "25 min".
                boolean diffMinutes = ((nowCalendar.get(Calendar.MINUTE) - messageCalendar.get(Calendar.MINUTE)) <= 1);

                if (sameHour) {

                    // A gap above 1 is shown as "N min", a gap below 1 as "ahora", and a gap of
                    // exactly 1 as "un min".
                    if(!diffMinutes)return (nowCalendar.get(Calendar.MINUTE) - messageCalendar.get(Calendar.MINUTE)) + " min";
                    else if(nowCalendar.get(Calendar.MINUTE) - messageCalendar.get(Calendar.MINUTE) < 1)
                        return "ahora"; else
                        return "un min";

                }

                // With withTime the label is the today string, a comma, and justTime's output, for
                // example "<today>, 09:30".
                if(withTime)
                    return (context.getString(R.string.today) + ", " + justTime(timeStamp));
                else
                    return (context.getString(R.string.today));
            }

            // Compares day-of-year within one calendar year, so a message from 31 December read on
            // 1 January falls through to the date format.
            boolean shouldShowYesterday =
                    (messageCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR))
                            && (messageCalendar.get(Calendar.DAY_OF_YEAR) + 1 ==
                            nowCalendar.get(Calendar.DAY_OF_YEAR));
            if (shouldShowYesterday) {
                if(withTime)
                    return context.getString(R.string.yesterday)+", "+justTime(timeStamp);
                else
                    return context.getString(R.string.yesterday);
            } else {
                //quita la hora si ya no la necesito
                Timestamp st = new Timestamp(timeStamp);
                Date date = new Date(st.getTime());
                // Day without padding, month padded, two-digit year: 5 March 2021 gives "5/03/21".
                SimpleDateFormat sdf =
                        new SimpleDateFormat("d/MM/yy", Locale.getDefault());
                if(withTime)
                    return sdf.format(date)+", "+justTime(timeStamp);
                return sdf.format(date);
            }






        } catch (Exception es) {
            es.printStackTrace();
            return "";
        }

    }

    /**
     * Stores the address columns exactly as given; the in-memory address lists and attachmentsList
     * stay null.
     */
    public EmailMessage(
            String from,
            String header,
            Long date,
            Long UID,
            int attachmentCant,
            String body,
            String to,
            String cc,
            String bcc,

            int size
    ){

        this.header=header;
        this.from=from;
        this.date=date;
        this.uID=UID;
        this.attachmentCant=attachmentCant;
        this.body=body;
        this.to=to;
        this.ccRecipients=cc;
        this.bcc=bcc;
        this.size=size;


    }




    /**
     * Keeps each address list and also joins it into its column through the set method, so both
     * forms agree. Every list must be non-null because the join runs on it, and the attachments
     * stay in memory until setAttachments saves them.
     */
    public EmailMessage(
            List<InternetAddress> from,
            String header,
            Long date,
            Long UID,
            int attachmentCant,
            String body,
            List<InternetAddress> to,
            List<InternetAddress> cc,
            List<InternetAddress> bcc,

            List<Attachment> attachments,

            int size

    ){

        this.header=header;
        this.from_address=from;
        setFrom(from);
        this.date=date;
        this.uID=UID;

        this.attachmentCant=attachmentCant;
        this.body=body;

        this.to_address=to;
        setTo(to);

        this.cc_address=cc;
        setCC(cc);

        this.bcc_address=bcc;
        setBCC(bcc);

        this.attachmentsList=attachments;

        this.size=size;

    }




    public int getAttachmentCant(){
        return this.attachmentCant;
    }

    /**
     * Reads every EmailPart row whose root is this id and turns each into an AttachmentViewInfo.
     * The name comes from the MIME type's "filename" parameter, then its "name" parameter, and
     * otherwise is generated.
     */
    public List<AttachmentViewInfo> getAttachments(){
        List<AttachmentViewInfo> answer = new ArrayList<>();
        List<EmailPart> emailPartList=
                EmailPart.find(EmailPart.class,"root=?",getId().toString());

        if(emailPartList!=null&&emailPartList.size()>0){
            for(int i=0;i<emailPartList.size();i++){
                EmailPart emailPart =emailPartList.get(i);
                String type = FileNameUtils.getBaseMimeType(emailPart.getMimeType());
                String name=FileNameUtils.getParameter( emailPart.getMimeType(), "filename" );
                if(name==null)
                    name=FileNameUtils.getParameter( emailPart.getMimeType(), "name" );;
                if(name==null){
                    String ext=null;
                    if(type!=null)ext=FileNameUtils.getExtensionFromMimeType(type) ;
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());
                    Random rand=new Random() ;
                    // nextInt(9000) gives 0 to 8999, so adding 1000 gives a four-digit 1000 to
                    // 9999. A generated name therefore changes on every call, with the form
                    // "noname_yyyyMMdd_HHmm_NNNN" plus a dot and the extension when one is found.
                    int e=rand.nextInt(9000)+1000;
                    name="noname_"+timeStamp+"_"+e+(ext!=null?"."+ext:"");
                }
                AttachmentViewInfo attach = new AttachmentViewInfo(type, name, emailPart.getSize(), Uri.parse( emailPart.getData() ),false,null,emailPart.isAvailable() );
                answer.add(attach);
            }
        }
        return answer;

    }





    public String getBCC(){
        return this.bcc;
    }

    /**
     * A null column returns null and an empty column an empty array. Each token with a non-empty
     * address becomes an InternetAddress carrying the token's name, and a token whose name fails
     * encoding is logged and dropped.
     */
    public InternetAddress[] getBCCInternetAddress(){
        if(this.bcc==null)return null;
        List<InternetAddress> addresses=new ArrayList<InternetAddress>();
        if(!TextUtils.isEmpty(this.bcc)) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(this.bcc)) {
                if (!TextUtils.isEmpty(token.getAddress())) {
                    try {
                        addresses.add(new InternetAddress(token.getAddress(), token.getName()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return addresses.toArray(EMPTY_ADDRESS_ARRAY);
    }

    /**
     * Splits on every comma with no trimming or quote handling, so a display name containing a
     * comma becomes two entries, unlike the tokenizer-based parser.
     */
    public ArrayList<String> getBCCList() {
        if(this.bcc==null)return null;
        String[]splited=this.bcc.split(",");
        ArrayList<String> answer = new ArrayList<>();
        Collections.addAll(answer, splited);
        return answer;
    }




    public File getBody(){
        return new File(this.body);
    }


    public String getCC(){
        return this.ccRecipients;
    }

    /**
     * Same parsing as the bcc variant, applied to the cc column.
     */
    public InternetAddress[] getCCInternetAddress(){
        if(this.ccRecipients==null)return null;
        List<InternetAddress> addresses=new ArrayList<InternetAddress>();
        if(!TextUtils.isEmpty(this.ccRecipients)) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(this.ccRecipients)) {
                if (!TextUtils.isEmpty(token.getAddress())) {
                    try {
                        addresses.add(new InternetAddress(token.getAddress(), token.getName()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return addresses.toArray(EMPTY_ADDRESS_ARRAY);
    }
    public ArrayList<String> getCCList(){
        if(this.ccRecipients==null)return null;
        String[]splited=this.ccRecipients.split(",");
        ArrayList<String> answer = new ArrayList<>();
        Collections.addAll(answer, splited);
        return answer;
    }




    public Long getDateTime(){
        return this.date;
    }




    public CharSequence getDisplayName() {
        return this.displayName;
    }

    /**
     * Parses the stored MIME file and asks MessagingController for the attachment name. A missing
     * message or a MessagingException or IOException gives an empty string.
     */
    public String getFirstAttachmentName(Context ctx,AppSettings account){
        try{
            if(this.getMessage()!=null) return MessagingController.getInstance(ctx,account).getAttachmentName(this.getMessage());
        } catch (MessagingException | IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    /*
    retorna el primer adjunto guardado de este mensaje, o null si no tiene
     */

    public AttachmentViewInfo getFirstLocalAttachment() {
        // Uses only the first EmailPart row returned for this id. Unlike getAttachments, a part
        // with no name parameter gets the fixed name "noname" plus any extension.
        String type =null;
        String name=null;
        String ext=null;
        List<EmailPart> emailPartList =
                EmailPart.find(EmailPart.class,"root=?",getId().toString());
        AttachmentViewInfo attach=null;
        // A message with no stored parts gives null rather than an empty placeholder.
        if(emailPartList.size()==0)return null;
        if (emailPartList.size() > 0) {
            EmailPart emailPart = emailPartList.get(0);
            type = FileNameUtils.getBaseMimeType(emailPart.getMimeType());
            name=FileNameUtils.getParameter( emailPart.getMimeType(), "filename" );
            if(name==null)
                name=FileNameUtils.getParameter( emailPart.getMimeType(), "name" );;
            if(name==null) {
                if(type!=null)ext=FileNameUtils.getExtensionFromMimeType(type) ;
                name="noname"+(ext!=null?"."+ext:"");
            }
            attach= new AttachmentViewInfo(type,name, emailPart.getSize(), Uri.parse( emailPart.getData() ),false,null,emailPart.isAvailable() );
        }
        return attach;

    }



    public int getFolder(){return folder;}


    public String getFrom(){
        return this.from;
    }

    public CharSequence getFromForDisplay() {
        return fromForDisplay;
    }

    /**
     * Same parsing as the bcc variant, applied to the from column.
     */
    public InternetAddress[] getFromInternetAddress(){
        if(this.from==null)return null;
        List< InternetAddress> addresses=new ArrayList<InternetAddress>();
        if(!TextUtils.isEmpty(this.from)) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(this.from)) {
                if (!TextUtils.isEmpty(token.getAddress())) {
                    try {
                        addresses.add(new InternetAddress(token.getAddress(), token.getName()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return addresses.toArray(EMPTY_ADDRESS_ARRAY);
    }
    public ArrayList<String> getFromList(){
        if(this.from==null)return null;
        String[]splited=this.from.split(",");
        ArrayList<String> answer = new ArrayList<>();
        Collections.addAll(answer, splited);
        return answer;
    }

    public String getId_content(){
        return this.id_content;
    }
    /**
     * Same tokenizing as the column parsers but on the argument; it propagates
     * UnsupportedEncodingException instead of dropping the token, and returns an empty array for
     * null or empty input.
     */
    public InternetAddress[] getInternetAddress(String to) throws UnsupportedEncodingException {
        List<InternetAddress> addresses=new ArrayList<InternetAddress>();
        if(!TextUtils.isEmpty(to)) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(to)) {
                if (!TextUtils.isEmpty(token.getAddress())) {
                    addresses.add(new InternetAddress(token.getAddress(), token.getName()));
                }
            }
        }
        return addresses.toArray(EMPTY_ADDRESS_ARRAY);
    }

    /**
     * Returns null for an empty body path. Otherwise it opens the file and builds a MimeMessage
     * from it, returning null if parsing throws MessagingException.
     */
    public Message getMessage(){
        if(!this.body.isEmpty()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(this.getBody());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The default shared Session with empty Properties is enough because the message is
            // only parsed, not sent or fetched.
            Session mailSession = Session.getDefaultInstance(new Properties(), null);

            try {
                // The MimeMessage stream constructor reads the whole stream, so closing it in
                // finally right after still leaves a usable message.
                return new MimeMessage(mailSession, fis);
            } catch (MessagingException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        return null;
    }
    /*
    Retorna el texto que será mostrado en el preview de la conversación
     */

    public   String getPreviewContent() {
        // A null preview gives an empty string without calling the formatter.
        if(mPreviewText == null) {
            return "";
        }
        return new PreviewTextFormatter().format(mPreviewText);
    }


    public int getSendIntents() {
        return sendIntent;
    }

    public int getSize(){return this.size;}

    public int getStatus() {
        return status;
    }

    /**
     * Computes the label once and caches it. An empty result, which timeSeparatorStyle returns on
     * exceptions, is not treated as cached, so the next call recomputes it.
     */
    public String getTimeDateSeparator(Context context,boolean withtime) {
        if (!TextUtils.isEmpty(timestampDateSeparatorFormatted)) {
            return timestampDateSeparatorFormatted;
        }

        timestampDateSeparatorFormatted = timeSeparatorStyle(date, context,withtime);
        return timestampDateSeparatorFormatted;
    }
    public String getTo(){return this.to;}

    /**
     * Same parsing as the bcc variant, applied to the to column.
     */
    public InternetAddress[] getToInternetAddress(){
        if(this.to==null)return null;
        List<InternetAddress> addresses=new ArrayList<InternetAddress>();
        if(!TextUtils.isEmpty(this.to)) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(this.to)) {
                if (!TextUtils.isEmpty(token.getAddress())) {
                    try {
                        addresses.add(new InternetAddress(token.getAddress(), token.getName()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return addresses.toArray(EMPTY_ADDRESS_ARRAY);
    }

    public ArrayList<String> getToList() {
        if(this.to==null)return null;
        String[]splited=this.to.split(",");
        ArrayList<String> answer = new ArrayList<>();
        Collections.addAll(answer, splited);
        return answer;
    }



    public Long getUIDEmail(){return this.uID;}

    public String getheader(){
        return header;
    }
    public String getmPreviewText(){return this.mPreviewText;}

    public boolean isAnswered(){

        return Answered;
    }

    public boolean isDeleted(){
        return Deleted;
    }

    public boolean isDraft(){
        return Draft;
    }

    public boolean isFlagged(){
        return Flagged;
    }

    public boolean isForwarded(){
        return Forwarded;
    }

    public boolean isRecent(){
        return Recent;
    }

    public boolean isSeen(){
        return Seen;
    }

    /**
     * Derives the display address and display name from the parsed from and to arrays through
     * AddressFormatter, then looks up the contact by that display address. The lookup must run
     * after fromForDisplay is set, and it needs that value to be non-null.
     */
    public void populate(Context mContext, AddressFormatter addressFormatter, AppSettings account){

        fromForDisplay = addressFormatter.getDisplayAddress(account, getFromInternetAddress(), getToInternetAddress());

        displayName = addressFormatter.getDisplayName(account, getFromInternetAddress(), getToInternetAddress());

        contact= ContactManager.getInstance(mContext).getContactByEmail(getFromForDisplay().toString());
    }

    public void setAnswered(boolean answered){
        Answered=answered;
    }
    public void setAttachmentCant(int attachmentCant){this.attachmentCant = attachmentCant;}

    /*
    Guarda una lista de partes
     */
    public void setAttachments(List<Attachment> attachments){
        // Saves each attachment as an EmailPart with root set to this id, with type 0 and an empty
        // content id. An attachment is skipped when any row, from any message, already has its uri
        // string in the data column, so repeated calls add no duplicates; the record must be saved
        // first.
        for(int i=0;i<attachments.size();i++){
            List<EmailPart> list= EmailPart.find(EmailPart.class,"data=?",attachments.get(i).uri.toString());
            if(list==null||list.size()<=0){
                Attachment attachment=attachments.get(i);
                AttachmentViewInfo attach = new AttachmentViewInfo( attachment.mimeType, attachment.displayName, attachment.size, attachment.uri
                        , false,null,true);
                EmailPart en=new EmailPart(   0,   attachment.mimeType,
                        attachment.displayName,
                        attachment.dataLocation,
                        attachment.uri.toString(),
                        "",
                        attachment.size, getId());
                en.save();
            }
        }
    }

    /**
     * Joins each address's string form with ","; an empty list stores an empty string, which the
     * array parser turns into an empty array.
     */
    public void setBCC(List<InternetAddress> to){
        this.bcc = TextUtils.join(",", to);
    }


    public void setBody(String body){
        this.body=body;
    }

    public void setCC(List<InternetAddress> cc) {
        this.ccRecipients = TextUtils.join(",", cc);
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setDeleted(boolean deleted) {
        Deleted=deleted;
    }

    public void setDraft(boolean Draft){
        this.Draft=Draft;
    }

    public void setFlagged(boolean Flagged){

        this.Flagged=Flagged;
    }
    public void setFolder(int folder){
        this.folder=folder;}

    public void setForwarded(boolean forwarded) {
        this.Forwarded=forwarded;
    }

    public void setFrom(List<InternetAddress> from) {
        this.from = TextUtils.join(",", from);
    }
    public void setId_content(String id_content){this.id_content=id_content;}

    public void setRecent(boolean recent) {
        this.Recent=recent;
    }

    public void setSeen(boolean seen) {
        this.Seen=seen;
    }


    public void setSize(int size){this.size=size;}

    public void setSubject(String header) {
        this.header = header;
    }

    public void setTo(List<InternetAddress> to) {
        this.to = TextUtils.join(",", to);
    }
    public void setmPreviewText(String mPreviewText){this.mPreviewText=mPreviewText;}

    /** The same stored e-mail: equal row ids (a record not saved yet equals only itself). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof EmailMessage && getId() != null && getId().equals(((EmailMessage) o).getId());
    }

    /**
     * Matches equals: saved records hash by id and unsaved ones by identity, so the hash changes
     * when save assigns an id. Unsaved records should not sit in hash sets across a save.
     */
    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "Email{" +
                "_id='" + getId() + '\'' +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", cc='" + ccRecipients + '\'' +
                ", bcc='" + bcc + '\'' +
                ", subject='" + header + '\'' +
                ", isIncomplete='" + isMessageIncomplete + '\'' +
                ", attachmentCant='" + attachmentCant + '\'' +
                ", uID='" + uID + '\'' +
                ", body='" + body + '\'' +
                ", folder='" + folder + '\'' +
                ", status='" + status + '\'' +
                ", IdContent='" + id_content + '\'' +
                ", isAnswered='" + isAnswered() + '\'' +
                ", isSeen='" + isSeen() + '\'' +
                ", isForwarded='" + isForwarded() + '\'' +
                ", isDeleted='" + isDeleted() + '\'' +
                ", mPreview='" + mPreviewText + '\'' +
                ", isDraft=" + isDraft() +
                ", size='" + size + '\'' +
                '}';
    }
}
