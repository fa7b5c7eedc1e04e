package com.elvotra.siju;

/** A background synchronisation run of MessagingController2 (held in a field; nothing runs one yet). */
class SyncTask {
}
