package com.elvotra.siju.stickers.util;

import android.content.Context;

import androidx.annotation.Nullable;

import com.elvotra.siju.R;
import com.elvotra.siju.stickers.Sticker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every lookup parses the stickerlist XML again.
 */
public class StickerLookup {

  private static final String TAG = "b";

  private Context context;

  public StickerLookup(Context context) {
    this.context = context;
  }

  /**
   * Perform a lookup on the stickerlist xml resource
   *
   * @param code Sticker code
   * @return Drawable name
   */
  private String findDrawableName(String code) {

    String drawableName = "";

    int index = -1;
    // Pulls the "code", "title", "pack_code" and "pack_icon" lists from the stickerlist XML.
    XmlMapParser mapParser = new XmlMapParser(context, R.xml.stickerlist);

    // Load list of codes from the stickerlist xml, if the code we are searching for is there, then
    // return a valid drawable name. If not, don't bother searching
    HashMap<String, ArrayList<String>> codeLists = mapParser.parse();

    for (Map.Entry<String, ArrayList<String>> entry : codeLists.entrySet()) {
      String category = entry.getKey();
      ArrayList<String> templateStickerCodes = entry.getValue();

      if (category.equals("code")) {
        for (String stickerCode : templateStickerCodes) {
          if (stickerCode.equals(code)) {
            // Only the first matching code is used if a code appears twice.
            index = templateStickerCodes.indexOf(stickerCode);
            break;
          }
        }
        break;
      }
    }

    for (Map.Entry<String, ArrayList<String>> entry : codeLists.entrySet()) {
      String category = entry.getKey();
      ArrayList<String> aSticker = entry.getValue();

      // Titles must line up with codes by position; the title at the code's index names the
      // drawable.
      if (index != -1 && category.equals("title")) {
        String name = aSticker.get(index);
        drawableName = normalizeName(name.toLowerCase());
        break;
      }
    }
    // Returns "" when the code isn't found, which callers treat as invalid.
    return drawableName;
  }

  private String normalizeName(String name) {
    String normalized = name;
    // Drawable names are matched after lowercasing and turning ñ into n, since resource names
    // allow only plain ASCII.
    if (normalized.contains("ñ")) {
      normalized = normalized.replace("ñ", "n");
    }
    return normalized;
  }

  /**
   * A function for validating the sticker code. Scans xml resource for sticker code.
   * Sticker must have a valid code to be considered a valid sticker
   *
   * @param code Sticker code
   * @return If sticker is valid or not
   */
  public Boolean isValidCode(String code) {
    String drawableName = findDrawableName(code);
    return (!(drawableName.isEmpty()));
  }

  /**
   * Returns list of pack_codes
   *
   * @return List of pack_codes
   */
  public List<String> getPackCodes() {
    List<String> packCodes = new ArrayList<String>();
    XmlMapParser mapParser = new XmlMapParser(context, R.xml.stickerlist);
    HashMap<String, ArrayList<String>> map = mapParser.parse();
    for (Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {
      String category = entry.getKey();
      ArrayList<String> codeList = entry.getValue();
      if (category.equals("pack_code")) {
        packCodes.addAll(codeList);
        break;
      }
    }
    return packCodes;
  }

  /**
   * Returns Sticker object
   *
   * @param code Sticker code
   * @return Sticker object
   */
  @Nullable public Sticker getSticker(String code) {
    String drawableName = findDrawableName(code);
    // getIdentifier returns 0 when no drawable has that name, so an unmatched title gives a
    // sticker with resource 0.
    if (drawableName.isEmpty()) return null;
    return (Sticker.create(code,
        context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName())));
  }

  public List<Integer> getPackIcons() {
    List<Integer> packIcons = new ArrayList<Integer>();
    int iconId;
    XmlMapParser mapParser = new XmlMapParser(context, R.xml.stickerlist);
    HashMap<String, ArrayList<String>> stickersList = mapParser.parse();
    for (Map.Entry<String, ArrayList<String>> entry : stickersList.entrySet()) {
      String category = entry.getKey();
      ArrayList<String> codeList = entry.getValue();
      if (category.equals("pack_icon")) {
        for (String aPack : codeList) {
          aPack = aPack.toLowerCase();
          aPack = normalizeName(aPack);
          // Unmatched icon names give 0, but the entry is still added so positions stay aligned
          // with pack_code.
          iconId = context.getResources().getIdentifier(aPack, "drawable", context.getPackageName());
          packIcons.add(iconId);
        }
        break;
      }
    }
    return packIcons;
  }

  /**
   * Returns all stickers matching the given pack_code.
   *
   * @param packCode Pack code
   * @return Array of {@link Sticker}
   */
  public Sticker[] getStickersForPack(String packCode) {

    List<Sticker> aPack = new ArrayList<>();

    XmlMapParser mapParser = new XmlMapParser(context, R.xml.stickerlist);
    HashMap<String, ArrayList<String>> stickersList = mapParser.parse();

    for (Map.Entry<String, ArrayList<String>> entry : stickersList.entrySet()) {
      String category = entry.getKey();
      ArrayList<String> codeList = entry.getValue();
      if (category.equals("code")) {
        for (String code : codeList) {
          // Uses a prefix match, so a pack code that is the prefix of another pack's code also
          // picks up that pack's stickers.
          if (code.startsWith(packCode)) {
            Sticker sticker = getSticker(code);
            if (sticker != null) {
              aPack.add(sticker);
            }
          }
        }
      }
    }

    return aPack.toArray(new Sticker[0]);
  }

}
