/*
 * Sugar ORM record stored in the MessageLog table, one row per message holding sender, subject,
 * timestamp, uID and size; idContent is a column that the constructors leave unset.
 */
package com.elvotra.siju;

@com.orm.dsl.Table(name = "MessageLog")
public class MessageLog extends com.orm.SugarRecord {

    @com.orm.dsl.Column(name = "id_content")
    String idContent;
    @com.orm.dsl.Column(name = "fromAddress")
    String fromAddress;
    @com.orm.dsl.Column(name = "subject")
    String subject;
    @com.orm.dsl.Column(name = "dateTime")
    Long dateTime;

    @com.orm.dsl.Column(name = "uID")
    Long uid;

    @com.orm.dsl.Column(name = "size")
    private int size;

    public MessageLog(String fromAddress, String subject, Long dateTime, Long uid, int size) {
        super();
        this.fromAddress = fromAddress;
        this.subject = subject;
        this.dateTime = dateTime;
        this.uid = uid;
        this.size = size;
    }

    /**
     * Sugar ORM uses this no-argument constructor when it loads rows.
     */
    public MessageLog() {
        super();
    }

    /**
     * Counts rows whose uID column equals the value; a null uid returns false without running a
     * query.
     */
    public static boolean existsWithUid(Long uid) {
        if (uid == null)
            return false;
        else
            return count(MessageLog.class, "uID=?", new String[]{String.valueOf(uid)}) > 0L;
    }

    @Override
    public String toString() {
        return "MessageLog{" + "_id='" + this.getId() + '\'' +
                ", from='" + fromAddress + '\'' +
                ", uID='" + uid + '\'' +
                ", IdContent='" + idContent + '\'' +
                ", size='" + size + '\'' +
                '}';
    }
}
