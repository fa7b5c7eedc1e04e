/*
 * Holds an account identity's fields and prints them. The setters and toString synchronize on the
 * instance, so toString sees values that setters wrote on other threads.
 */
package com.elvotra.siju;

import java.io.Serializable;

public class AccountIdentity implements Serializable{
  private String name;
  private String email;
  private String signature;

  public synchronized void setName(String name) {
    this.name = name;
  }

  public synchronized void setEmail(String email) {
    this.email = email;
  }

  private String description;
  private String replyTo;




  @Override
  public synchronized String toString() {
    // Fields with no value print as the word null through string concatenation.
    return "Account.Identity(" +
        "description=" + this.description +
        ", name=" + this.name +
        ", email=" + this.email +
        ", replyTo=" + this.replyTo +
        ", signature=" + this.signature;
  }
}
