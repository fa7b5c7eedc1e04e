/*
 * Defines an unchecked exception with a fixed message, so mailbox tasks can throw it without
 * declaring it.
 */
package com.elvotra.siju;

/**
 * Thrown by a mailbox task while the account may not use the remote mailbox; the queue runs the
 * task again later.
 */
public class AccountNotAllowedException extends RuntimeException {

    public AccountNotAllowedException() {
        super("The account is not allowed to use the remote mailbox now");
    }
}
