/*
 * Stores one subscription as a Sugar ORM row in the Subscription table and gives most fields Gson
 * keys. status takes the SUSCR_STATUS_ values 1 to 5, and getStatusText maps it to a Spanish
 * label. getSubscriptionTypes turns the static string table into SubscriptionType objects, one per
 * row, in table order.
 */
package com.elvotra.siju.Post;

import com.elvotra.siju.R;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Subscription")
public class Subscription extends SugarRecord {

    /**
     * Has no SerializedName, so Gson keys it as type; status is keyed the same way.
     */
    @Column(name = "type")
    public int type;

    @Column(name = "mCategory")
    @SerializedName("cat")
    public int category;

    @Column(name = "mSubCategory")
    @SerializedName("sub")
    public int subCategory;

    @Column(name = "emailOwner")
    @SerializedName("people")
    public String emailOwner;

    @Column(name = "text")
    @SerializedName("textSuscription")
    public String text;

    @Column(name = "codeUnique")
    @SerializedName("unique")
    public String codeUnique;

    /**
     * Stored in the column status_subs rather than status. Any value other than the five constants
     * reads as Error.
     */
    @Column(name = "status_subs")
    public int status;

    /**
     * The int values here are the cases getStatusText switches on.
     */
    public final static int SUSCR_STATUS_INIT = 1;
    public final static int SUSCR_STATUS_SENDING = 2;
    public final static int SUSCR_STATUS_ACTIVE = 3;
    public final static int SUSCR_STATUS_CANCELING = 4;
    public final static int SUSCR_STATUS_DELETED = 5;

    /**
     * Each row holds six strings in this order: type id, icon drawable id, title, description, a
     * second longer text, and a circle drawable id. Drawable ids are stored as text and parsed
     * back in getSubscriptionTypes, so columns 0, 1 and 5 must stay valid ints.
     */
    private static final String[][] subscriptionTypes = {
        {"1", String.valueOf(R.drawable.ic_siju_icon_suscip_categ), "Suscribirse a una categoría",
               "Recibirás todo lo que publiquen en una categoría específica",
               "A partir de este momento recibirás todas las nuevas publicaciones en una categoría específica", String.valueOf(R.drawable.circle_type_sub_1)},
        {"2", String.valueOf(R.drawable.ic_siju_icon_suscip_subcateg), "Suscribirse a una subcategoría",
                "Recibirás todas las nuevas publicaciones en una subcategoría específica",
                "A partir de este momento recibirás todas las nuevas publicaciones en una subcategoría específica", String.valueOf(R.drawable.circle_type_sub_2)},
        {"3", String.valueOf(R.drawable.ic_siju_icon_post_portexto), "Suscribirse a una frase",
                "Recibirás todas las nuevas publicaciones que contenga un texto específico",
                "A partir de este momento recibirás todas las nuevas publicaciones que contenga un texto específico", String.valueOf(R.drawable.circle_type_sub_3)},
        {"4", String.valueOf(R.drawable.ic_siju_icon_suscip_subcategtxt), "Suscribirse a una frase en una subcategoría",
                "Recibirás todas las nuevas publicaciones que contenga un texto en una subcategoría específica",
                "A partir de este momento recibirás todas las nuevas publicaciones que contenga un texto en una subcategoría específica", String.valueOf(R.drawable.circle_type_sub_4)},
        {"5", String.valueOf(R.drawable.ic_siju_icon_chat_b_contactos), "Suscribirse a una persona",
                "Recibirás todo lo que publique un usuario específico",
                "A partir de este momento recibirás todas las nuevas publicaciones de un usuario específico", String.valueOf(R.drawable.circle_type_sub_5)}
    };

    /**
     * No-argument constructor, which Sugar ORM uses to build records when it loads rows.
     */
    public Subscription(){
        super();
    }

    /**
     * Sets every mapped field; nothing is written to the database until the caller saves the
     * record.
     */
    public Subscription(int type, int category, int subCategory, String emailOwner, String text,
                        String codeUnique, int status){
        this.type = type;
        this.category = category;
        this.subCategory = subCategory;
        this.emailOwner = emailOwner;
        this.text = text;
        this.codeUnique = codeUnique;
        this.status = status;
    }

    /**
     * Builds a new list on each call and parses columns 0, 1 and 5 with Integer.valueOf. The first
     * row, for example, becomes type 1 with its title, two texts and both drawables. A non-numeric
     * column would throw NumberFormatException.
     */
    public static List<SubscriptionType> getSubscriptionTypes(){
        List<SubscriptionType> suscripcionesTemp = new ArrayList<>();
        for (String[] subscriptionType : subscriptionTypes) {
            suscripcionesTemp.add(new SubscriptionType(Integer.valueOf(subscriptionType[0]), subscriptionType[2],
                    subscriptionType[3], subscriptionType[4], Integer.valueOf(subscriptionType[1]),
                    Integer.valueOf(subscriptionType[5])));
        }
        return suscripcionesTemp;
    }

    /**
     * Labels do not follow numeric order: INIT (1) reads Enviando and SENDING (2) reads
     * Procesando. Any value outside 1 to 5 gives Error, including the 0 left by the no-argument
     * constructor.
     */
    public String getStatusText(){
        switch (status){
            case SUSCR_STATUS_ACTIVE:{
                return "Activo";
            }
            case SUSCR_STATUS_DELETED:{
                return "Cancelada";
            }
            case SUSCR_STATUS_CANCELING:{
                return "Cancelando";
            }
            case SUSCR_STATUS_INIT:{
                return "Enviando";
            }
            case SUSCR_STATUS_SENDING:{
                return "Procesando";
            }
            default:{
                return "Error";
            }
        }
    }

    /**
     * Pieces are joined without separators except before type, and status appears as its label,
     * not its number.
     */
    @Override
    public String toString() {
        return "Subscription{" +
                "text='" + text + '\'' +
                "mCategory='" + category + '\'' +
                "mSubCategory='" + subCategory + '\'' +
                "emailOwner='" + emailOwner + '\'' +
                "status='" + getStatusText() + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
