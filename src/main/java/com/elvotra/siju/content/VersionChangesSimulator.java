/*
 * Posts a fixed sequence of assistant chat messages announcing a new version. The messages are
 * written on a background thread through ChatMessage.save and
 * MessagingController.saveChatAndNotify. The singleton keeps the context from its first
 * getInstance call, and each startSimulation call starts one thread that posts the whole sequence.
 */
package com.elvotra.siju.content;

import android.content.Context;
import android.util.Log;

import com.elvotra.siju.AppSettings;
import com.elvotra.siju.ChatActivity;
import com.elvotra.siju.ChatMessage;
import com.elvotra.siju.MessagingController;

public class VersionChangesSimulator {

    private static final String TAG = "b";
    protected Context context;
    // Utilice tildes y comas
    private String [] latestChangelog = new String[]{
            "Y yo, Laura, regreso por el momento muy limitada para el uso solo en internet. \uD83E\uDD73",
            "Con esta versión tienes los stickers de algunos de nuestros personajes, espero te  parezcan simpáticos como a mi.",
            "Podrás poner una foto \uD83C\uDF91 bien guapa de perfil para que tus amigos también la vean \uD83D\uDC40",
            "Adicionamos las notificaciones “En línea, lectura y última vez visto” ( Con o sin Internet), dale una miradita a las nuevas preferencias de privacidad para que veas mucho más.",
            "También podrás chatear utilizando internet con consumo muy bajo y gran rapidez, pero no te preocupes, si no tienes internet funcionará igual. Siempre podrás desactivar el uso de internet en las preferencias de red",
            "Te recomiendo ver entre mis funcionalidades el nuevo directorio de páginas cubanas, muchas de ellas muy interesantes para que utilices tus MB nacionales.",
            "Ahora también los grupos funcionan mejor y podrás adicionar integrantes a un grupo ya creado  y hasta  modificar su asunto.",
            "Regresó SIJUPost ahora en su versión web para ventas de productos de segunda mano en https://market.example  desde la que puedes publicar con muy poco consumo de datos lo que vendas.",
            "Y sé que te agoto, pero ¡¡hay mucho más!! ¡A descubrirlo!",
            "Pide a tus amigos que actualicen a esta versión para que puedas disfrutar de todo lo nuevo.",
            "Te quiero",
            "#SIJUForever"
    };
    private String [] previousChangelog = new String[]{
            "Y yo, Laura, regreso por el momento muy limitada para el uso solo en internet.",
            "Con esta versión podrás responder un mensaje deslizando hacia la derecha",
            "Se agrega opción de \"Marcar como leído\" desde el área de notificaciones",
            "Se solucionan problemas en las notificaciones",
            "Se solucionan bugs con versiones 4.2",
            "Se introducen mejoras en el diseño",
            "Pide a tus amigos que actualicen a esta versión para que puedas disfrutar de todo lo nuevo.",
            "Te quiero",
            "#SIJUForever"
    };
    /**
     * Lines posted one message each, in array order, by simulateVersionMessages.
     */
    private String [] simulatedMessages = new String[]{
            "Ahora podrás conocer quienes estan en línea mientras tengas internet",
            "Puedes enviar simpáticos motivos de colores para personalizar tus mensajes",
            "Más retoques en el diseño",
            "Se solucina bug al responder un mensaje y cancelar",
            "Se soluciona bug de las notificaciones en Android 4.x",
            "Se agrega nuevamente la opción de cambiar la contraseña",
            "Y muchos detalles más que ya he olvidado...",
            "Te esperamos en nuestra página de Facebook https://social.example/chatapp/",
            "#SIJUForever" };

    private static VersionChangesSimulator instance;

    protected VersionChangesSimulator(Context ctx){
        context = ctx;
    }

    /**
     * Later calls get the first instance, whatever context they pass.
     */
    public static VersionChangesSimulator getInstance(Context ctx){
        if (instance == null){
            instance = new VersionChangesSimulator(ctx);
        }
        return instance;
    }

    /**
     * Posts 12 messages in total: the greeting, the 9 array lines, a closing line and a final
     * token message. Each one is saved before being passed to saveChatAndNotify.
     */
    private void simulateVersionMessages(){

        String versionChanges =  "Hola, has instalado la versión "+String.valueOf("5.9") +" de SIJÚ";
        ChatMessage chatMessage = new ChatMessage(context,false,versionChanges,"assistant@chat.example",3,"",0L);
        chatMessage.save();
        // Static flag set once, after the greeting is saved and before the other messages.
        ChatActivity.messagesChanged = true;
        MessagingController.getInstance(context, AppSettings.getInstance(context)).saveChatAndNotify(AppSettings.getInstance(context),chatMessage,null,false,-1);
        for (String message : simulatedMessages) {
            Log.d(TAG, "simulateMessagesChangesVersion " + message);

            ChatMessage chatMessage2 = new ChatMessage(context,false,message,"assistant@chat.example",3,"",0L);
            chatMessage2.save();
            MessagingController.getInstance(context, AppSettings.getInstance(context)).saveChatAndNotify(AppSettings.getInstance(context),chatMessage2,null,false,-1);
        }
        ChatMessage finalMessage = new ChatMessage(context,false,"Aquí estaré por si algo necesitas","assistant@chat.example",3,"",0L);
        finalMessage.save();
        MessagingController.getInstance(context, AppSettings.getInstance(context)).saveChatAndNotify(AppSettings.getInstance(context),finalMessage,null,false,-1);
        ChatMessage nextTime = new ChatMessage(context,false,"LAU+1F607","assistant@chat.example",3,"",0L);
        nextTime.save();
        MessagingController.getInstance(context, AppSettings.getInstance(context)).saveChatAndNotify(AppSettings.getInstance(context),nextTime,null,false,-1);
    }

    public void startSimulation(){
        // A second call posts the whole sequence again on another thread.
        Thread thread = new Thread(() -> simulateVersionMessages());
        thread.setName("IAChangesVersion");
        thread.start();
    }

}
