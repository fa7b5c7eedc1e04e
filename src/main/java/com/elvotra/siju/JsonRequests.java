/*
 * Builds request bodies as JSON text by joining strings, one static method per request, each
 * returning the finished String to its caller. The methods share no state and need no call order.
 * Most values go between literal double quotes as given, so ints, floats and booleans also come
 * out as JSON strings, and a null argument becomes the text null inside quotes. Only a few fields
 * go through JSONObject.quote, which adds its own quotes and escapes the content. Methods that
 * take lists build one small object per non-null element and join them with commas using
 * TextUtils.join.
 */
package com.elvotra.siju;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

//Librería que Genera Jsons en forma de String
public class JsonRequests {
    //Json recuperar Información de un usuario
    public static String userInfoJson(String username, String token, String byMail) {
        // Every value, byMail included, is written as a quoted string, so a null username gives
        // "username":"null".
        final String json = "{\"username\":\"" + username + "\", "
                + "\"byMail\":\"" + byMail + "\","
                + "\"token\":\"" + token + "\"}";
        // The log line carries only a fixed tag, never the values.
        Log.d("JsonRequests", "getUserInfo");
        return json;
    }


    // Json para suscripción a anuncios
    public static String advertisementJson(com.elvotra.siju.Post.Subscription subscription, int province) {
        // A zero category or subcategory is written as an empty string, not "0": subCategory 0
        // gives "sub":"" while 5 gives "sub":"5". The disable field is always the fixed "0".
        final String json = "{\"unique\":\"" + subscription.codeUnique + "\","
                + "\"sub\":\"" + ((subscription.subCategory == 0) ? "": subscription.subCategory) + "\","
                + "\"cat\":\"" + ((subscription.category == 0) ? "": subscription.category) + "\","
                + "\"people\":\"" + subscription.emailOwner + "\","
                + "\"disable\":\"0\","
                + "\"prov\":\"" + province + "\","
                + "\"textSuscription\":\"" + subscription.text + "\"}";
        return json;
    }
    // Json para buscar datos de usuario
    public static String findUserJson(String username, String token, String appVersion, String usernametofind) {
        // Same shape as versionCheckJson, with the user being searched placed under
        // usernameToFind.
        final String json = "{\"username\":\"" + username + "\", "
                + "\"version\":\"" + appVersion + "\","
                + "\"usernameToFind\":\"" + usernametofind + "\","
                + "\"token\":\"" + token + "\"}";
        return json;
    }


    // Json con token y usuario
    public static String tokenUserJson(String token, String username) {
        // Smallest authenticated body, with only the token and the username.
        final String json = "{\"token\":\"" + token + "\","
                + "\"username\":\"" + username + "\"}";
        return json;
    }


    // Json para Lista de contactos
    public static String contactListJson(List<String> list, String token, String username) {
        // Null entries are skipped, so ["a", null, "b"] yields two objects and leaves no gap in
        // the array.
        List<String> contacts = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null) {
                contacts.add("{ \"username\": \"" + list.get(i) + "\"}");
            }
        }
        // TextUtils.join on an empty list returns an empty string, so an empty or all-null input
        // still produces "contact": [].
        final String json = "{\"username\":\"" + username + "\", "
                + "\"token\":\"" + token + "\", "
                + "\"contact\": ["
                + TextUtils.join(",", contacts)
                + "]}";
        return json;
    }
    // Json para conexión / desconexión
    public static String connectionJson(String username, String token, boolean status) {
        // The status flag only picks the log text and is not written into the JSON, so connect and
        // disconnect bodies are identical.
        final String json = "{\"username\":\"" + username + "\", "
                + "\"token\":\"" + token + "\"}";
        Log.d("JsonRequests", status ? "connect " : "disconnect ");
        return json;
    }

    // Json con un identificador
    public static String idJson(String uniqueId) {
        final String json = "{\"id\":\"" + uniqueId + "\"}";
        return json;
    }

    // Json para Anuncio nuevo
    public static String newPostJson(String unique, int category, int subCategory, float price,
                                     int currency, String emailOwner, String title, String phone,
                                     String image1, String image2, String image3, boolean transport, int province,
                                     boolean isNew, String strdescription) {
        // Here a zero subcategory becomes "2" rather than empty, and any non-zero value is kept. A
        // price of 10 is written as "10.0", and transport and isNew become "true" or "false"
        // strings. The province goes under the key provincie, not prov.
        final String json = "{\"cat\":\"" + category + "\", "
                + "\"sub\":\"" +((subCategory != 0)? subCategory: "2") + "\","
                + "\"price\":\"" + price + "\","
                + "\"unique\":\"" + unique + "\","
                + "\"curr\":\"" + currency + "\","
                + "\"mail\":\"" + emailOwner + "\","
                + "\"title\":\"" + title + "\","
                + "\"phone\":\"" + phone + "\","
                + "\"img1\":\"" + image1 + "\","
                + "\"img2\":\"" + image2 + "\","
                + "\"img3\":\"" + image3 + "\","
                + "\"transport\":\"" + transport + "\","
                + "\"provincie\":\"" + province + "\","
                + "\"isNew\":\"" + isNew + "\","
                + "\"description\":\"" + strdescription + "\"}";
        return json;
    }


    // Json para validar el teléfono
    public static String validatePhoneJson(String phone, String token, Boolean validatePhone, int appVersion) {
        // validatePhone is a Boolean object that the ternary unboxes, so a null value throws
        // NullPointerException; true gives "1" and false gives "0".
        final String json = "{\"number\":\"" + phone + "\","
                + "\"device\":\"android\","
                + "\"ver\":\"" + appVersion + "\","
                + "\"validatePhone\":\"" + (validatePhone?"1":"0") + "\","
                + "\"token\":\"" + token + "\"}";
        return json;
    }

    // Json para denuncias con causa
    public static String placeReportJson(String phone, String cause) {
        // The phone argument is sent under the id key.
        final String json = "{\"cause\":\"" + cause + "\","
                + "\"id\":\"" + phone + "\"}";
        return json;
    }

    // Json con código, admin, tipo y email
    public static String adminEmailJson(String uniqueId, String cause, int type, String alias) {
        // Keys and values use single quotes here; cause fills admin and alias fills email.
        String json = "{'code':'" + uniqueId + "','admin':'" + cause
                + "','type':'" + type + "','email':'" + alias + "'}";
        // The result is the object followed by a newline, a fixed text line and another newline.
        json += "\nEnviado desde SIJU\n";
        return json;
    }
    // Json para Verificación de Versión
    public static String versionCheckJson(String username, String token, String appVersion, int codeversion) {
        // The int codeversion is quoted as a string next to the version text.
        final String json = "{\"username\":\"" + username + "\", "
                + "\"version\":\"" + appVersion + "\","
                + "\"codeversion\":\"" + codeversion + "\","
                + "\"token\":\"" + token + "\"}";
        return json;
    }
    // Json con usuario de destino
    public static String userLookupJson(String username, String token, String username1) {
        // username1 is the target user and is sent as usernameTo.
        final String json = "{\"username\":\"" + username + "\", "
                + "\"usernameTo\":\"" + username1 + "\","
                + "\"token\":\"" + token + "\"}";
        return json;
    }

    // Json para suscripción
    public static String subscriptionJson(String originUsername, String token,
                                          String username, String id, String code) {
        // originUsername fills username, the username argument fills tokenID and id fills
        // suscriptionID.
        final String json = "{\"username\":\"" + originUsername + "\", "
                + "\"tokenID\":\"" + username + "\","
                + "\"suscriptionID\":\"" + id + "\","
                + "\"code\":\"" + code + "\","
                + "\"token\":\"" + token + "\"}";
        return json;
    }
    // Json para registrar nuevo número y requerir token
    public static String registerJson(String phone, String token, String email, String deviceId,
                                      String code, String ccode) {
        // Only deviceId passes through JSONObject.quote, so quotes or backslashes in it are
        // escaped; it fills the name key. The version is a fixed literal, ccode fills province and
        // email fills username.
        return "{\"number\":\"" + phone + "\","
                + "\"token\":\"" + token + "\","
                + "\"name\":" + JSONObject.quote(deviceId) + ","
                + "\"code\":\"" + code + "\","
                + "\"version\":\"109\","
                + "\"province\":\"" + ccode + "\","
                + "\"device\":\"android\","
                + "\"username\":\"" + email + "\"}";
    }


    // Json para Compras
    public static String purchaseJson(String code, String token, String tokenId,
                                      String purchase, String username) {
        // The purchase text is sent as a quoted string under gpaPurchase, and tokenId goes under
        // tokenID.
        final String json = "{\"code\":\"" + code + "\", "
                + "\"tokenID\":\"" + tokenId + "\","
                + "\"username\":\"" + username + "\","
                + "\"gpaPurchase\":\"" + purchase + "\","
                + "\"token\":\"" + token + "\"}";
        return json;
    }


    // Json para registrar número con email
    public static String registerEmailJson(String phone, String token, String email, String name,
                                           String code) {
        // Same as registerJson but with the escaped user name under name, an email key, and no
        // version or province.
        return "{\"number\":\"" + phone + "\","
                + "\"token\":\"" + token + "\","
                + "\"name\":" + JSONObject.quote(name) + ","
                + "\"code\":\"" + code + "\","
                + "\"device\":\"android\","
                + "\"email\":\"" + email + "\"}";
    }

    // Json para Contactos a agregar / eliminar
    public static String contactChangeJson(String username, String token, List<String> sendList,
                                           List<Integer> deleteList) {
        // The add list is filtered for nulls first; the delete list below is filtered the same way
        // on its own.
        List<String> contacts = new ArrayList<>();
        for (int i = 0; i < sendList.size(); i++) {
            if (sendList.get(i) != null)
                contacts.add("{ \"username\": \"" + sendList.get(i) + "\"}");
        } // Agregar contactos
        List<String> deletecontacts = new ArrayList<>();
        for (int i = 0; i < deleteList.size(); i++) {
            // deleteList holds Integers, and each one is written into a quoted username field, so
            // 42 becomes { "username": "42"}.
            if (deleteList.get(i) != null)
                deletecontacts.add("{ \"username\": \"" + deleteList.get(i) + "\"}");
        } /// Eliminar contactos
        // Empty lists still give "addContact":[] and "delContact":[], so both keys are always
        // present.
        final String json = "{\"username\":\"" + username + "\", "
                + "\"addContact\":["
                + TextUtils.join(",", contacts)
                + "], "
                + "\"delContact\":["
                + TextUtils.join(",", deletecontacts)
                + "], "
                + "\"token\":\"" + token + "\"}";
        Log.d("JsonRequests", "addOrDelContactToServer");
        return json;
    }

    // Json con lista de números
    public static String numberListJson(List<String> numbers) {
        // Returns a bare array with no token or user, so ["1", null] gives [{ "number": "1"}].
        List<String> contacts = new ArrayList<>();
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i) != null) {
                contacts.add("{ \"number\": \"" + numbers.get(i) + "\"}");
            }
        }
        final String json = "["
                + TextUtils.join(",", contacts) + "]";
        return json;
    }

    // Json para búsqueda de anuncios
    public static String searchFilterJson(String email, int category, int subcategory, String filter,
                                          int province, List<String> last) {
        // The filter is escaped through JSONObject.quote and the email goes under unique. The
        // elements of last are joined with no added quotes or braces, so each one must already be
        // valid JSON: ["3","7"] gives "last":[3,7].
        String json = "{\"cat\":\"" + ((category == 0) ? "0" : category) + "\", "
                + "\"sub\":\"" + ((subcategory == 0) ? "0" : subcategory) + "\","
                + "\"filter\":" + JSONObject.quote(filter) + ","
                + "\"unique\":\"" + email + "\","
                + "\"last\":[" + TextUtils.join(",", last) + "],"
                + "\"prov\":\"" + province + "\"}";
        return json;
    }


    // Json para enviar un mensaje (v2)
    public static String messageV2Json(ChatMessage message) {
        // The message text is escaped through JSONObject.quote, and valueJson is inserted with no
        // quotes, so it must already be JSON text, and a null one gives the bare word null. The
        // other fields, including the quoted message id from getUniqueQuotedMessage, are plain
        // quoted strings under short keys.
        String json = "{\"m\":" + JSONObject.quote(message.message) + ", \"t\":\"" + message.type + "\", "
                + "\"qM\":\"" + message.getUniqueQuotedMessage() + "\", \"u\":\"" + message.idUnique
                + "\", \"dT\":\"" + message.dateTime + "\", \"vJ\":" + message.valueJson
                + "}";
        // Unlike the other log lines, this one writes the whole body, message text included.
        Log.d("JsonRequests", "sendMessageV2 " + json);
        return json;
    }

}
