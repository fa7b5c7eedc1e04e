package com.elvotra.siju;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Helper for parsing a query string into a QueryParam enum map.
 * Input starting with "!" is read as an encoded query string;
 * any other input is read as colon-separated tokens.
 */

public class QueryParser {
  /**
   * Never returns null. Null or empty input gives an empty map.
   */
  public static Map<QueryParam, String> parse(final String originalInput) {
    HashMap<QueryParam, String> params = new HashMap<QueryParam, String>();

    if(originalInput == null) return params; //Paranoia
    if(originalInput.length() < 1) return params;

    // Needs "!" plus at least two more characters. A shorter input such as "!a" falls through to
    // colon-token parsing.
    if(originalInput.charAt(0) == "!".charAt(0) && originalInput.length() > 2) {
      String input = originalInput.substring(1);

      Uri.Builder uriBuilder = new Uri.Builder();
      uriBuilder.encodedQuery(input);
      Uri uri = uriBuilder.build();

      // Only keys known to QueryParam are kept, and unknown keys are dropped. getQueryParameter
      // returns the decoded first value for a key.
      for(QueryParam param : QueryParam.values()) {
        String key = param.getKey();
        String value = uri.getQueryParameter(key);

        if(value != null) {
          params.put(param, value);
        }
      }

      /**
       * Checks that numeric params parse as integers.
       * Values that don't are left in the map.
       */
      for(QueryParam param : QueryParam.numericParams()) {
        if(params.get(param) != null) {
          try {
            Integer.parseInt(params.get(param));
          } catch (NumberFormatException exception) {
            continue;
          }
        }
      }
      return params;
    }

    // Fields are positional: length, signature, name, email, quoted-text mode. Missing trailing
    // tokens leave those keys absent. Empty tokens are skipped, so "a::b" yields two tokens.
    String delimiter = ":";
    StringTokenizer tokens = new StringTokenizer(originalInput, delimiter, false);

    if (tokens.hasMoreTokens()) {
      // The length is stored only if it parses as a decimal integer, and it is normalized on the
      // way: "007" is stored as "7".
      String lengthOctal = Uri.decode(tokens.nextToken());
      try {
        String value = Integer.valueOf(lengthOctal).toString();
        params.put(QueryParam.LENGTH, value);
      } catch (Exception ignored) {

      }
    }

    if (tokens.hasMoreTokens()) {
      params.put(QueryParam.SIGNATURE,
          Uri.decode(tokens.nextToken()));
    }

    if (tokens.hasMoreTokens()) {
      params.put(QueryParam.NAME,
          Uri.decode(tokens.nextToken()));
    }

    if (tokens.hasMoreTokens()) {
      params.put(QueryParam.EMAIL,
          Uri.decode(tokens.nextToken()));
    }

    if (tokens.hasMoreTokens()) {
      params.put(QueryParam.QUOTED_TEXT_MODE, Uri.decode(tokens.nextToken()));
    }

    return params;
  }
}
