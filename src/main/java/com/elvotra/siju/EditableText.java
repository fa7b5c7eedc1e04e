/*
 * Keeps message body text with selection start and end offsets, plus a composing string that is
 * shown but never stored in the text. The quote state picks which offset acts as the cursor, and
 * toString splices the composing string in at that cursor.
 */
package com.elvotra.siju;

import java.io.Serializable;

/**
 * Represents editable content text which takes composition
 * texts into consideration and track text, selection start & end offset
 */

public class EditableText implements Serializable{

  public enum QuoteState {BEFORE_QUOTE, AFTER_QUOTE}

  private int selectionStart = 0;
  private int selectionEnd = 0;
  private StringBuilder text = new StringBuilder();
  private StringBuilder composing = new StringBuilder();
  private QuoteState quoteState = QuoteState.BEFORE_QUOTE;

  public int getSelectionEnd() {
    return this.selectionEnd;
  }

  public void setSelectionEnd(int offset) {
    int textLength = this.text.length();

    // Out-of-range offsets clamp to the end of the text: with length 5, an offset of 9 or -1 gives
    // 5.
    if (offset < 0 || offset > textLength) {
      this.selectionEnd = textLength;
    } else {
      this.selectionEnd = offset;
    }
  }

  public void setSelectionStart(int offset) {
    // Out-of-range offsets fall back to 0 instead, so a bad start lands at the beginning.
    if(offset < 0 || offset > this.text.length()) {
      this.selectionStart = 0;
    } else {
      this.selectionStart = offset;
    }
  }

  /**
   * Cursor is where composing text should be placed.
   * @return selection start in BEFORE_QUOTE mode, selection end otherwise.
   */
  public int getCursor() {
    if(this.quoteState == QuoteState.BEFORE_QUOTE) {
      return this.selectionStart;
    } else {
      return this.selectionEnd;
    }
  }

  public void setComposing(String composing) {
    this.composing = new StringBuilder(composing);
  }

  public void insertAtSelectionStart(String str) {
    this.text.insert(this.selectionStart, str);
    // The end moves by the inserted length, so it stays after the same characters whenever start
    // is at or before it.
    this.selectionEnd += str.length();
  }

  public void insertAtSelectionEnd(String str) {
    this.text.insert(this.selectionEnd, str);
    this.selectionEnd += str.length();
  }

  public void setText(StringBuilder text) {
    this.text = text;
  }

  public String getText() {
    return this.text.toString();
  }

  public void setQuoteState(QuoteState state) {
    this.quoteState = state;
  }

  @Override
  public String toString() {
    int cursor = this.getCursor();

    // Inserting and then deleting the same length leaves the text as it was. With text abc,
    // composing xy and cursor 1, the result is axybc.
    String result = this.text.insert(cursor, this.composing.toString()).toString();
    this.text.delete(cursor, cursor + this.composing.length());

    return result;
  }
}
