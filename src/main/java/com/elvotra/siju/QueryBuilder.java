/*
 * Collects composing settings through chainable setters and turns them into an encoded query
 * string that starts with '!'. toQueryString appends, in a fixed order, length and offset, footer
 * offset, plain range, quote style, message format, optional name and email, cursor position and
 * quoted-text mode. It reads range, quote style and message format without null checks, and reads
 * settings when identity is included, so these must be set first.
 */
package com.elvotra.siju;

import android.net.Uri;

/***
 * Builds the query string, prefixed with "!", that describes
 * the text ranges and options of a composed message.
 */

public class QueryBuilder {
  /**
   * Replaced at the start of every toQueryString, so a second call never repeats parameters.
   */
  private Uri.Builder uriBuilder;
  private TextRange range, plainRange;
  private AppSettings settings;
  private BodyFormat messageFormat;
  private AppSettings.PrefixStyle quoteStyle;
  private boolean includeIdentity;
  private EditableText buffer;
  private int cursorPosition;

  private void appendInt(QueryParam param, int value) {
    appendParam(param, Integer.toString(value));
  }


  private void appendEnum(QueryParam param, Enum<?> value) {
    appendParam(param, value.name());
  }

  /**
   * Calls toString on the boxed value, so callers pass it only after a null check.
   */
  private void appendInteger(QueryParam param, Integer value) {
    appendParam(param, value.toString());
  }

  private void appendParam(QueryParam param, String value) {
    uriBuilder.appendQueryParameter(param.getKey(), value);
  }

  public QueryBuilder setCursorPosition(int cursorPosition) {
    this.cursorPosition = cursorPosition;
    return this;
  }

  public QueryBuilder setBuffer(EditableText buffer) {
    this.buffer = buffer;
    return this;
  }

  public QueryBuilder setIgnoredMessageKey(MessageKey messageKey) {
    return this;
  }

  public QueryBuilder setMessageFormat(BodyFormat messageFormatMode) {
    this.messageFormat = messageFormatMode;
    return this;
  }

  public QueryBuilder setRange(TextRange range) {
    this.range = range;
    return this;
  }

  public QueryBuilder setQuoteStyle(AppSettings.PrefixStyle quoteStyle) {
    this.quoteStyle = quoteStyle;
    return this;
  }

  public QueryBuilder setIgnoredText(String text) {
    return this;
  }

  public QueryBuilder setSettings(AppSettings settings) {
    this.settings = settings;
    return this;
  }

  public QueryBuilder setIncludeIdentity(boolean includeIdentity) {
    this.includeIdentity = includeIdentity;
    return this;
  }


  public String toQueryString() {
    uriBuilder = new Uri.Builder();

    // If either bound is missing, the whole range text is described: a 12-character text gives
    // length 12 and offset 0.
    if(range.getLength() == null || range.getOffset() == null) {
      appendInt(QueryParam.LENGTH, range.getText().length());
      appendInt(QueryParam.OFFSET , 0);
    } else {
      appendInteger(QueryParam.LENGTH, range.getLength());
      appendInteger(QueryParam.OFFSET, range.getOffset());
    }

    if(buffer != null) {
      // The footer offset is the buffer's selection end when the query is built; it is omitted
      // when no buffer is set.
      appendInt(QueryParam.FOOTER_OFFSET, buffer.getSelectionEnd());
    }

    // Plain-range parameters appear only after setPlainRange is given a non-null range.
    if(plainRange != null) {
      Integer plainLength = plainRange.getLength();
      Integer plainOffset = plainRange.getOffset();

      if(plainLength == null || plainOffset == null) {
        // This fallback takes its length from plainRange's own text, with offset 0.
        appendInt(QueryParam.PLAIN_LENGTH, plainRange.getText().length());
        appendInt(QueryParam.PLAIN_OFFSET, 0);
      } else {
        appendInteger(QueryParam.PLAIN_LENGTH, plainLength);
        appendInteger(QueryParam.PLAIN_OFFSET , plainOffset);
      }
    }

    appendEnum(QueryParam.QUOTE_STYLE, quoteStyle);
    appendEnum(QueryParam.MESSAGE_FORMAT, messageFormat);

    if(includeIdentity) {
      appendParam(QueryParam.NAME, settings.getDisplayName());
      appendParam(QueryParam.EMAIL, settings.getEmail());
    }

    appendInt(QueryParam.CURSOR_POSITION, cursorPosition);

    // Quoted-text mode is always SHOW; no setter changes it.
    appendEnum(QueryParam.QUOTED_TEXT_MODE, QuotedTextView.QuoteVisibility.SHOW);

    // Uri.Builder percent-encodes each key and value, so a display name with a space shows %20.
    // The '!' prefix sends QueryParser down its query-string branch.
    String action = "!";
    String query = uriBuilder.build().getEncodedQuery();

    return action + query;
  }

  public QueryBuilder setPlainRange(TextRange range) {
    this.plainRange = range;
    return this;
  }

  public QueryBuilder setIgnoredFlag(boolean valueOf) {
    return this;
  }
}
