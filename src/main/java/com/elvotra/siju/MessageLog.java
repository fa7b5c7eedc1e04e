package com.elvotra.siju;

@com.c.a.e_2(a = "MessageLog")
public class MessageLog extends com.c.e_2 {

    @com.c.a.a_2(a = "id_content")
    String idContent;
    @com.c.a.a_2(a = "fromAddress")
    String fromAddress;
    @com.c.a.a_2(a = "subject")
    String subject;
    @com.c.a.a_2(a = "dateTime")
    Long dateTime;

    @com.c.a.a_2(a = "uID")
    Long uid;

    @com.c.a.a_2(a = "size")
    private int size;

    /**
     * idContent stays null with this constructor.
     */
    public MessageLog(String fromAddress, String subject, Long dateTime, Long uid, int size) {
        super();
        this.fromAddress = fromAddress;
        this.subject = subject;
        this.dateTime = dateTime;
        this.uid = uid;
        this.size = size;
    }

    public MessageLog() {
        super();
    }

    /**
     * A null uid reports false without counting. Otherwise the uid is passed as its decimal string
     * for the uID=? placeholder.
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
