/*
 * Each instance is one row of the Contact table via SugarRecord; the empty constructor lets the
 * ORM build rows it reads back.
 */
package com.elvotra.siju;

/**
 * A protected chat: one row per chat hidden behind the protect code, keyed by the e-mail of a 1:1
 * chat or by the room id (as text) of a room.
 */
@com.orm.dsl.Table(name = "Contact")
public class ChatContact extends com.orm.SugarRecord {

    @com.orm.dsl.Column(name = "email")
    String email;

    public ChatContact() {
    }

    public ChatContact(String email) {
        this.email = email;
    }
}
