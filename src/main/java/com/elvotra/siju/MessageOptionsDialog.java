/*
 * Builds a modal sheet of tappable option rows for a chat message, conversation, contact, email or
 * thread, and routes each tap to caller-supplied listener callbacks. The constructor stores the
 * data, the listeners and one show flag per row, tints the circle backgrounds and then calls
 * show(). Showing runs onCreate, which adds a row plus divider for each enabled flag, and then
 * fades the root view in. Each row handler picks private actions by which listeners are non-null.
 * Every action fades the root out over 300 ms and, once the fade ends, notifies its listeners and
 * closes the dialog through the base Dialog.dismiss. The root view is shared state: it is assigned
 * in onCreate and every fade animates it, so nothing may animate before the dialog is first shown.
 */
package com.elvotra.siju;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * The caller decides two things separately. The show flags control which rows appear, and the
 * non-null listeners control which callbacks a tap reaches. A tap can reach more than one listener
 * when several are set.
 */
public class MessageOptionsDialog extends Dialog {
    /**
     * Assigned from getContext() in onCreate before any row is styled. styleText passes it to the
     * font helper, so styleText is only called after that assignment.
     */
    Context dialogContext;
    int screenWidth;
    /**
     * The first element of chats, or null when chats is null or empty. Message-level actions, the
     * look row and the favorite row read it.
     */
    ChatMessage chat;
    EmailMessage emailMessage;
    MessageListener messageListener;
    ConversationListener conversationListener;
    GroupListener groupListener;
    EmailListener emailListener;
    ThreadListener threadListener;
    /**
     * May be null, as create() passes it. The thread actions call chats.get(0), so a thread
     * listener needs a non-empty list here.
     */
    List<ChatMessage> chats;
    com.github.tamir7.contacts.Contact contact;
    String email;
    /**
     * Obtained once in the constructor and read only when onCreate builds the blacklist label.
     */
    ContactManager contactManager;
    /**
     * The layout found by id in onCreate. Every fade-in and fade-out animates its alpha, so it is
     * null until the dialog has been created.
     */
    RelativeLayout root;
    private int redColor = ThemeColors.red;
    private int greenColor = ThemeColors.green;
    private int amberColor = ThemeColors.amber;
    private int cyanColor = ThemeColors.cyan700;
    private int dividerColor = ThemeColors.gray7;
    /**
     * Instance initializers run after the Dialog super constructor returns, so getContext()
     * already has a context here. Each getDrawable call yields its own Drawable object.
     */
    private Drawable copyIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_content_copy_white_24dp);
    private Drawable deleteIcon = ContextCompat.getDrawable(getContext(), R.drawable.siju_icon_options_papelera);
    private Drawable resendIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_options_flechaenviar);
    private Drawable reintentIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_refresh_white_24dp);
    private Drawable detailsIcon = ContextCompat.getDrawable(getContext(), R.drawable.siju_icon_denunciar);
    private Drawable lookIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_lock_outline_white_24dp);
    private Drawable unlookIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_lock_open_white_24dp);
    private Drawable blacklistIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_block_white_24dp);
    private Drawable favoriteIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_black_24dp);
    private Drawable unfavoriteIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_border_black_24dp);
    private Drawable newConversationIcon = ContextCompat.getDrawable(getContext(), R.drawable.siju_icon_sms);
    private Drawable newEmailIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_correo);
    private Drawable leaveGroupIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_block_white_24dp);
    private Drawable sendMoneyIcon = ContextCompat.getDrawable(getContext(), R.drawable.siju_icon_options_money);
    private Drawable translateIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_translate_white_24dp);
    private Drawable replyIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_correo_flecharesponder_100px);
    private Drawable saveIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_flechadownload);
    /**
     * All four circles load the same resource. They only differ after applyTint mutates and
     * colours each one, so each row gets a red, green, amber or cyan background.
     */
    private Drawable redCircle = ContextCompat.getDrawable(getContext(), R.drawable.circle_blue);
    private Drawable greenCircle = ContextCompat.getDrawable(getContext(), R.drawable.circle_blue);
    private Drawable amberCircle = ContextCompat.getDrawable(getContext(), R.drawable.circle_blue);
    private Drawable cyanCircle = ContextCompat.getDrawable(getContext(), R.drawable.circle_blue);
    AppSettings settings;
    /**
     * Each flag is set once in the constructor and read only in onCreate, where it decides whether
     * the matching row is added.
     */
    private boolean showCopy;
    private boolean showDelete;
    private boolean showResend;
    private boolean showReintent;
    private boolean showDetails;
    private boolean showLeaveGroup;
    private boolean showLook;
    private boolean showFavorite;
    private boolean showBlacklist;
    private boolean showNewConversation;
    private boolean showNewEmail;
    private boolean showReply;
    private boolean showTranslate;
    private boolean showSendMoney;
    private boolean showSaveToGallery;

    /**
     * The context must be an AppCompatActivity, or the cast passed to setOwnerActivity throws
     * ClassCastException. The constructor ends by tinting and showing, so creating the object also
     * puts it on screen.
     */
    public MessageOptionsDialog(
            AppSettings settings,
            Context context,
            String title,
            List<ChatMessage> chats,
            EmailMessage emailMessage,
            com.github.tamir7.contacts.Contact contact,
            String email,
            boolean showCopy,
            boolean showDelete,
            boolean showResend,
            boolean showReintent,
            boolean showLook,
            boolean showFavorite,
            boolean showBlacklist,
            boolean showNewConversation,
            boolean showNewEmail,
            boolean showDetails,
            boolean showLeaveGroup,
            boolean showSendMoney,
            boolean showReply,
            boolean showTranslate,
            boolean showSaveToGallery,
            boolean showNewConversationA,
            MessageListener messageListener,
            ConversationListener conversationListener,
            GroupListener groupListener,
            EmailListener emailListener,
            ThreadListener threadListener) {
        super(context, R.style.Theme_Dialog);
        setOwnerActivity((AppCompatActivity) context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.settings = settings;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // For example, a list of three chats gives the first one. A null or empty list gives null,
        // which hides the look row and leaves the favorite row to the contact branch.
        this.chat = (chats != null && chats.size() > 0) ? chats.get(0) : null;
        this.chats = chats;
        this.emailMessage = emailMessage;
        this.contact = contact;
        this.email = email;
        this.contactManager = ContactManager.getInstance(context);
        this.messageListener = messageListener;
        this.groupListener = groupListener;
        this.conversationListener = conversationListener;
        this.emailListener = emailListener;
        this.threadListener = threadListener;
        this.showCopy = showCopy;
        this.showDelete = showDelete;
        this.showResend = showResend;
        this.showReintent = showReintent;
        this.showDetails = showDetails;
        this.showLeaveGroup = showLeaveGroup;
        this.showLook = showLook;
        this.showFavorite = showFavorite;
        this.showBlacklist = showBlacklist;
        // Either flag turns on the same single new-conversation row. Both flags can be true and
        // still only one row is added.
        this.showNewConversation = showNewConversation || showNewConversationA;
        this.showNewEmail = showNewEmail;
        this.showReply = showReply;
        this.showTranslate = showTranslate;
        this.showSendMoney = showSendMoney;
        this.showSaveToGallery = showSaveToGallery;
        // applyTint must run before show(). It replaces the circle fields with wrapped drawables
        // on API 21 and up, and a view given the old reference in onCreate would keep the untinted
        // circle.
        applyTint();
        // Calling show() here makes Dialog run onCreate on its first show. All fields above must
        // therefore already be stored, since onCreate reads the flags, listeners, chat and
        // contact.
        show();
    }

    /**
     * Animates the view's "alpha" property from one value to the other over the given milliseconds
     * and starts at once. The end listener is attached only when it is non-null; show() passes
     * null because nothing has to follow the fade-in.
     */
    private static ObjectAnimator animateAlpha(View view, float from, float to, int duration, AnimatorListenerAdapter onEnd) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", from, to);
        animator.setDuration(duration);
        if (onEnd != null) {
            animator.addListener(onEnd);
        }
        animator.start();
        return animator;
    }

    /**
     * Factory for a contact-centred sheet that offers delete, favorite, blacklist, new
     * conversation, new email and send money. It passes null chats and only a GroupListener, so
     * chat is null, the look row never appears, and a delete tap reaches only groupOption4.
     */
    public static MessageOptionsDialog create(Context context, AppSettings settings, String title, com.github.tamir7.contacts.Contact contact, String email, boolean showFavorite, boolean showBlacklist, boolean showNewConversation, boolean showNewEmail, boolean showDelete, boolean showSendMoney, GroupListener listener) {
        return new MessageOptionsDialog(
                settings, context, title, null, null, contact, email, false, showDelete, false,
                false, false, showFavorite, showBlacklist, showNewConversation, showNewEmail,
                false, false, showSendMoney, false, false, false, false, null, null, listener, null, null);
    }

    /**
     * Each block tints one circle. On API 21 and up it wraps the drawable with DrawableCompat and
     * calls setTint; below that it applies a SRC_IN colour filter, which keeps the shape's alpha
     * and replaces its colour. mutate() stops the colour from spreading to other drawables that
     * share state with the same resource.
     */
    private void applyTint() {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            greenCircle = DrawableCompat.wrap(greenCircle);
            DrawableCompat.setTint(greenCircle.mutate(), greenColor);
        } else {
            greenCircle.mutate().setColorFilter(greenColor, PorterDuff.Mode.SRC_IN);
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            cyanCircle = DrawableCompat.wrap(cyanCircle);
            DrawableCompat.setTint(cyanCircle.mutate(), cyanColor);
        } else {
            cyanCircle.mutate().setColorFilter(cyanColor, PorterDuff.Mode.SRC_IN);
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            redCircle = DrawableCompat.wrap(redCircle);
            DrawableCompat.setTint(redCircle.mutate(), redColor);
        } else {
            redCircle.mutate().setColorFilter(redColor, PorterDuff.Mode.SRC_IN);
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            amberCircle = DrawableCompat.wrap(amberCircle);
            DrawableCompat.setTint(amberCircle.mutate(), amberColor);
        } else {
            amberCircle.mutate().setColorFilter(amberColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The click handler the root ends up with. It goes through the overridden dismiss, so the
     * sheet fades out before it closes.
     */
    private void onDismissClicked(View v) {
        dismiss();
    }

    /**
     * Reached from the delete row whenever chats is non-null. It hands the whole list to the List
     * overload of onThreadOptionA, not the single chat.
     */
    private void leaveGroup() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (threadListener != null) {
                    threadListener.onThreadOptionA(chats, MessageOptionsDialog.this);
                }
                // This calls the base Dialog.dismiss and bypasses the override in this class.
                // Calling dismiss() here would start a second fade on a root already at alpha 0
                // and delay the close by another 300 ms. Every action below closes the same way.
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Leave-group row. A message listener gets chatAction and a conversation listener gets
     * conversationOption; if both are set, both fades start.
     */
    private void onLeaveGroupClicked(View v) {
        if (messageListener != null) {
            chatAction();
        }
        if (conversationListener != null) {
            conversationOption();
        }
    }

    /**
     * Reached from the resend row. It sends the single chat to onMessageOptionC and to the
     * ChatMessage overload of onThreadOptionB.
     */
    private void deleteChat() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (messageListener != null) {
                    messageListener.onMessageOptionC(chat, MessageOptionsDialog.this);
                }
                if (threadListener != null) {
                    threadListener.onThreadOptionB(chat, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Save-to-gallery row. It does nothing unless a thread listener is set, and then it reaches
     * onThreadOptionF.
     */
    private void onSaveToGalleryClicked(View v) {
        if (threadListener != null) {
            threadOption4();
        }
    }

    /**
     * Shared by the delete and leave-group rows when a message listener is set. After the fade it
     * passes the first chat to onMessageOptionA.
     */
    private void chatAction() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (messageListener != null) {
                    messageListener.onMessageOptionA(chat, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    private void onTranslateClicked(View v) {
        if (threadListener != null) {
            threadOption3();
        }
    }

    /**
     * Reached from the reintent row. Unlike deleteChat, the thread call passes the List, so Java's
     * overload choice selects onThreadOptionB(List, Dialog) by the argument's static type.
     */
    private void archiveChats() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (messageListener != null) {
                    messageListener.onMessageOptionD(chat, MessageOptionsDialog.this);
                }
                if (threadListener != null) {
                    threadListener.onThreadOptionB(chats, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Send-money row. With a group listener it reaches onGroupOptionE through groupOption3.
     */
    private void onSendMoneyClicked(View v) {
        if (groupListener != null) {
            groupOption3();
        }
    }

    /**
     * New-email row. With a group listener it reaches onGroupOptionC through groupOption2.
     */
    private void onNewEmailClicked(View v) {
        if (groupListener != null) {
            groupOption2();
        }
    }

    /**
     * Reached from the details row. It passes the single chat to onMessageOptionB and to the
     * ChatMessage overload of onThreadOptionA, to each listener that is set.
     */
    private void threadAction() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (messageListener != null) {
                    messageListener.onMessageOptionB(chat, MessageOptionsDialog.this);
                }
                if (threadListener != null) {
                    threadListener.onThreadOptionA(chat, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * New-conversation row. A group listener gets onGroupOptionB and a thread listener gets
     * onThreadOptionG, and each runs its own fade.
     */
    private void onNewConversationClicked(View v) {
        if (groupListener != null) {
            groupOption();
        }
        if (threadListener != null) {
            threadOption2();
        }
    }

    /**
     * Copies chat.message to the clipboard with an empty label once the fade ends. It reads chat,
     * so the message listener path expects chats to have held at least one element.
     */
    private void copyMessage() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ClipboardHelper.create(getContext()).copyToClipboard("", chat.message);
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Favorite row. Either a group listener or a conversation listener leads to groupAction, which
     * itself notifies each of the two that is set.
     */
    private void onFavoriteClicked(View v) {
        if (groupListener != null) {
            groupAction();
        }
        if (conversationListener != null) {
            groupAction();
        }
    }

    /**
     * Copy row for a thread listener. It gives the first element of chats to onThreadOptionC
     * instead of copying text itself.
     */
    private void threadOption() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (threadListener != null) {
                    threadListener.onThreadOptionC(chats.get(0), MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Blacklist row. Only a group listener is checked; the action then uses the three-argument
     * onGroupOptionA so that an email-only entry can be handled.
     */
    private void onBlacklistClicked(View v) {
        if (groupListener != null) {
            contactAction();
        }
    }

    /**
     * Delete row for a conversation listener. It calls onConversationOptionA with only the dialog,
     * since the listener holds its own conversation.
     */
    private void conversationAction() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (conversationListener != null) {
                    conversationListener.onConversationOptionA(MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Leave-group row for a conversation listener. It calls onConversationOptionD.
     */
    private void conversationOption() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (conversationListener != null) {
                    conversationListener.onConversationOptionD(MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Membership is checked again when the fade ends, not taken from the label built in onCreate.
     * A room member leads to onConversationOptionC and a non-member to onConversationOptionB, so
     * the callback matches the state at tap time.
     */
    private void toggleLook() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (conversationListener != null) {
                    if (MessagingController.getInstance(getContext(), settings).isRoomMember(chat)) {
                        conversationListener.onConversationOptionC(MessageOptionsDialog.this);
                    } else {
                        conversationListener.onConversationOptionB(MessageOptionsDialog.this);
                    }
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Look row. Without a conversation listener the tap neither fades nor closes the sheet.
     */
    private void onLookClicked(View v) {
        if (conversationListener != null) {
            toggleLook();
        }
    }

    /**
     * Uses the two-argument onGroupOptionA for the favorite row, unlike contactAction. It also
     * tells a conversation listener through onConversationOptionE.
     */
    private void groupAction() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (groupListener != null) {
                    groupListener.onGroupOptionA(contact, MessageOptionsDialog.this);
                }
                if (conversationListener != null) {
                    conversationListener.onConversationOptionE(MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Passes both contact and email, because the blacklist row may be about a bare email address
     * when contact is null, as its label logic in onCreate allows.
     */
    private void contactAction() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (groupListener != null) {
                    groupListener.onGroupOptionA(contact, email, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * New-conversation action for a group listener. It passes the contact to onGroupOptionB.
     */
    private void groupOption() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (groupListener != null) {
                    groupListener.onGroupOptionB(contact, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * New-email action. It passes the contact to onGroupOptionC.
     */
    private void groupOption2() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (groupListener != null) {
                    groupListener.onGroupOptionC(contact, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Send-money action. It passes the contact to onGroupOptionE.
     */
    private void groupOption3() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (groupListener != null) {
                    groupListener.onGroupOptionE(contact, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Reply action. It gives the first chat to onThreadOptionE and relies on chats being
     * non-empty.
     */
    private void replyAction() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (threadListener != null) {
                    threadListener.onThreadOptionE(chats.get(0), MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * New-conversation action for a thread listener. It gives the first chat to onThreadOptionG.
     */
    private void threadOption2() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (threadListener != null) {
                    threadListener.onThreadOptionG(chats.get(0), MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Translate action. It gives the first chat to onThreadOptionD.
     */
    private void threadOption3() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (threadListener != null) {
                    threadListener.onThreadOptionD(chats.get(0), MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Save-to-gallery action. It gives the first chat to onThreadOptionF.
     */
    private void threadOption4() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (threadListener != null) {
                    threadListener.onThreadOptionF(chats.get(0), MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Delete action for an email listener. It passes the stored EmailMessage, which may be null
     * when the caller gave none, to onEmailOptionA.
     */
    private void emailOption() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (emailListener != null) {
                    emailListener.onEmailOptionA(emailMessage, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Delete action for a group listener. It passes the contact to onGroupOptionD; this is the
     * only delete path that create() enables.
     */
    private void groupOption4() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (groupListener != null) {
                    groupListener.onGroupOptionD(contact, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Reintent action for an email listener. It passes the stored EmailMessage to onEmailOptionB.
     */
    private void emailOption2() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (emailListener != null) {
                    emailListener.onEmailOptionB(emailMessage, MessageOptionsDialog.this);
                }
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Resend row. Either a message listener or a thread listener starts deleteChat, which then
     * notifies whichever of the two is set.
     */
    private void onResendClicked(View v) {
        if (messageListener != null || threadListener != null) {
            deleteChat();
        }
    }

    /**
     * Reintent row. The checks are independent, so message or thread listeners and an email
     * listener can each start their own fade.
     */
    private void onReintentClicked(View v) {
        if (messageListener != null || threadListener != null) {
            archiveChats();
        }
        if (emailListener != null) {
            emailOption2();
        }

    }

    /**
     * Every condition is checked separately, not as else-if. For example, a message listener plus
     * a non-null chats list starts both chatAction and leaveGroup, and each ends with its own
     * callback and close.
     */
    private void onDeleteClicked(View v) {
        if (messageListener != null) {
            chatAction();
        }
        if (conversationListener != null) {
            conversationAction();
        }
        if (emailListener != null) {
            emailOption();
        }
        if (groupListener != null) {
            groupOption4();
        }
        if (chats != null) {
            leaveGroup();
        }

    }

    /**
     * Copy row. A message listener copies the text itself, and a thread listener instead passes
     * the first chat to onThreadOptionC.
     */
    private void onCopyClicked(View v) {
        if (messageListener != null)
            copyMessage();
        if (threadListener != null)
            threadOption();

    }

    /**
     * Root click handler only from the start of onCreate until the last line of onCreate replaces
     * it; both handlers dismiss.
     */
    private void onRootClicked(View v) {
        dismiss();
    }

    /**
     * Sets 17 sp, which scales with the user's font size setting, plus a fixed grey. It then
     * applies the font asset through Calligraphy with dialogContext, which must already be
     * assigned.
     */
    void styleText(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
        textView.setTextColor(ThemeColors.gray7a);
        CalligraphyUtils.applyFontToTextView(dialogContext, textView, "fonts/MyriadPro-Regular.ttf");
    }

    /**
     * Background taps come here. The fade runs first and only its end callback closes the dialog,
     * so the close comes 300 ms after the call and needs root to exist.
     */
    @Override
    public void dismiss() {
        animateAlpha(root, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Runs on the first show(), which the constructor triggers. It builds rows from the stored
     * flags in a fixed order, so the order of the if blocks below is the on-screen order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view comes from ViewFactory; root and the row container are then looked up
        // by id inside it.
        setContentView(ViewFactory.createMessageOptionsCard(getContext()));
        dialogContext = getContext();
        root = findViewById(R.id.parent_layout);
        // Set this early so root has a handler while the rows are added; the final statement of
        // this method replaces it.
        root.setOnClickListener(this::onRootClicked);
        LinearLayout llInsideScrollView = findViewById(R.id.llInsideScrollViewInMessageOption);
        // Converts 10 dp to pixels for each row's padding. For example, at density 2.0 this gives
        // 20 px on every side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());

        llInsideScrollView.setBackgroundColor(ThemeColors.white);

        // Every block follows the same pattern: make a row, pad and style it, set its text and
        // icon, give the icon a tinted circle, attach the handler, add it, then add a divider.
        if (showCopy) {


            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);
            optionText.setText(getContext().getString(R.string.copy));
            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(copyIcon);
            icon.setBackground(cyanCircle);
            optionRowView.setOnClickListener(this::onCopyClicked);
            llInsideScrollView.addView(optionRowView);


            // The divider fills the width. Its layout params are set after addView and its height
            // is then written into those same params before layout runs.
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Truncates 0.5 dp to whole pixels. At density 2.0 this is 1 px, and at density 3.0
            // the 1.5 becomes 1 px.
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showDelete) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);
            // The label follows the listeners: a conversation listener wins, then an email
            // listener, and otherwise the generic delete text is used.
            if (conversationListener != null)
                optionText.setText(getContext().getString(R.string.delete_conversacion));
            else if (emailListener != null)
                optionText.setText(getContext().getString(R.string.delete_email));
            else
                optionText.setText(getContext().getString(R.string.delete));
            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(deleteIcon);
            icon.setBackground(redCircle);
            optionRowView.setOnClickListener(this::onDeleteClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showLeaveGroup) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);
            optionText.setText(getContext().getString(R.string.left_group));
            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(leaveGroupIcon);
            icon.setBackground(amberCircle);
            optionRowView.setOnClickListener(this::onLeaveGroupClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showReintent) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);
            optionText.setText(getContext().getString(R.string.Reintent));
            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(reintentIcon);
            icon.setBackground(amberCircle);
            optionRowView.setOnClickListener(this::onReintentClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showResend) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);
            optionText.setText(getContext().getString(R.string.Resend));
            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(resendIcon);
            icon.setBackground(greenCircle);
            optionRowView.setOnClickListener(this::onResendClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        // Needs a chat; with no chat the email comparison is never reached. Chats whose email
        // equals the fixed literal get no look row.
        if (showLook && chat != null && !chat.email.equals("support@app.example")) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            // Membership decides both label and icon here. A member sees the unlock text with the
            // open-lock icon, and a non-member sees the lock text with the closed-lock icon.
            optionText.setText(MessagingController.getInstance(getContext(), settings).isRoomMember(chat) ? getContext().getString(R.string.UnLook_chat) : getContext().getString(R.string.Look_chat));
            styleText(optionText);
            Drawable icon = MessagingController.getInstance(getContext(), settings).isRoomMember(chat) ? unlookIcon : lookIcon;
            ImageView iconView = optionRowView.findViewById(R.id.icon);
            iconView.setImageDrawable(icon);
            iconView.setBackground(cyanCircle);
            optionRowView.setOnClickListener(this::onLookClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showBlacklist) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            // With no contact the label follows whether the email is blacklisted; otherwise it
            // follows the contact's own blacklist state.
            if (contact == null) {
                optionText.setText(contactManager.isEmailBlacklisted(email) ? getContext().getString(R.string.remove_back_list) : getContext().getString(R.string.add_black_list));
            } else {
                optionText.setText(contactManager.isContactBlacklisted(contact) ? getContext().getString(R.string.remove_back_list) : getContext().getString(R.string.add_black_list));
            }
            styleText(optionText);
            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(blacklistIcon);
            icon.setBackground(redCircle);
            optionRowView.setOnClickListener(this::onBlacklistClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showFavorite) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);
            // isFavorite stays false when contact and chat are both null. In that case no text is
            // set and the favorite icon is shown.
            boolean isFavorite = false;
            if (contact != null) {
                // The contact branch looks up favorite status by the email string, not by the
                // contact object.
                isFavorite = User.isFavorite(email);
                optionText.setText(!isFavorite ? getContext().getString(R.string.add_favorite) : getContext().getString(R.string.remove_favorite));
            } else if (chat != null) {
                isFavorite = MessagingController.getInstance(getContext(), settings).isFavoriteChat(chat);
                optionText.setText(!isFavorite ? getContext().getString(R.string.add_favorite) : getContext().getString(R.string.remove_favorite));
            }
            ImageView icon = optionRowView.findViewById(R.id.icon);
            // A current favorite shows unfavoriteIcon and the remove text; otherwise it shows
            // favoriteIcon and the add text.
            icon.setImageDrawable(isFavorite ? unfavoriteIcon : favoriteIcon);
            icon.setBackground(amberCircle);
            optionRowView.setOnClickListener(this::onFavoriteClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showNewConversation) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);

            optionText.setText(getContext().getString(R.string.new_conversation));

            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(newConversationIcon);
            icon.setBackground(greenCircle);
            optionRowView.setOnClickListener(this::onNewConversationClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showNewEmail) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);

            optionText.setText(getContext().getString(R.string.new_email));


            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(newEmailIcon);
            icon.setBackground(cyanCircle);
            optionRowView.setOnClickListener(this::onNewEmailClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showSendMoney) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);

            optionText.setText(getContext().getString(R.string.send_money));

            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(sendMoneyIcon);
            icon.setBackground(amberCircle);
            optionRowView.setOnClickListener(this::onSendMoneyClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showReply) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);

            optionText.setText(getContext().getString(R.string.reply));

            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(replyIcon);
            icon.setBackground(amberCircle);
            // Only a thread listener makes a reply tap do anything; otherwise the sheet stays
            // open.
            optionRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threadListener != null) {
                        replyAction();
                    }
                }
            });
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showTranslate) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);

            optionText.setText(getContext().getString(R.string.traducir));
            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(translateIcon);
            icon.setBackground(amberCircle);
            optionRowView.setOnClickListener(this::onTranslateClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showSaveToGallery) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);

            optionText.setText(getContext().getString(R.string.save_to_galery));
            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(saveIcon);
            icon.setBackground(greenCircle);
            optionRowView.setOnClickListener(this::onSaveToGalleryClicked);
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        if (showDetails) {
            LinearLayout optionRowView = (LinearLayout) ViewFactory.createOptionRowView(dialogContext);
            optionRowView.setPadding(padding, padding, padding, padding);
            TextView optionText = optionRowView.findViewById(R.id.option);
            styleText(optionText);

            optionText.setText(getContext().getString(R.string.details));
            ImageView icon = optionRowView.findViewById(R.id.icon);
            icon.setImageDrawable(detailsIcon);
            icon.setBackground(amberCircle);
            // No listener check here. threadAction checks each listener itself and still fades and
            // closes when neither is set.
            optionRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    threadAction();
                }
            });
            llInsideScrollView.addView(optionRowView);

            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llInsideScrollView.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }
        // Replaces the handler set at the start of this method; both end in the overridden
        // dismiss.
        root.setOnClickListener(this::onDismissClicked);
    }

    /**
     * super.show() comes first so that onCreate has assigned root on the first show; only then can
     * root be faded from 0 to fully opaque.
     */
    @Override
    public void show() {
        super.show();
        animateAlpha(root, 0, 1, 300, null);
    }

    /**
     * Callbacks that carry the single chat. A comes from the delete and leave-group rows, B from
     * details, C from resend and D from reintent.
     */
    interface MessageListener {
        void onMessageOptionA(ChatMessage chat, Dialog dialog);

        void onMessageOptionB(ChatMessage chat, Dialog dialog);

        void onMessageOptionC(ChatMessage chat, Dialog dialog);

        void onMessageOptionD(ChatMessage chat, Dialog dialog);
    }

    /**
     * Callbacks with only the dialog. A comes from delete, B and C from the look row depending on
     * room membership, D from leave group and E from favorite.
     */
    interface ConversationListener {
        void onConversationOptionA(Dialog dialog);

        void onConversationOptionB(Dialog dialog);

        void onConversationOptionC(Dialog dialog);

        void onConversationOptionD(Dialog dialog);

        void onConversationOptionE(Dialog dialog);
    }

    /**
     * Contact callbacks. The two-argument A comes from favorite and the three-argument A from
     * blacklist. B comes from new conversation, C from new email, D from delete and E from send
     * money.
     */
    interface GroupListener {
        void onGroupOptionA(com.github.tamir7.contacts.Contact contact, Dialog dialog);

        void onGroupOptionA(com.github.tamir7.contacts.Contact contact, String email, Dialog dialog);

        void onGroupOptionB(com.github.tamir7.contacts.Contact contact, Dialog dialog);

        void onGroupOptionC(com.github.tamir7.contacts.Contact contact, Dialog dialog);

        void onGroupOptionD(com.github.tamir7.contacts.Contact contact, Dialog dialog);

        void onGroupOptionE(com.github.tamir7.contacts.Contact contact, Dialog dialog);
    }

    /**
     * The List overload of A comes from delete whenever chats is set, and the single-chat A from
     * details. The single-chat B comes from resend and the List B from reintent. C to G get the
     * first chat from copy, translate, reply, save and new conversation in turn.
     */
    interface ThreadListener {
        void onThreadOptionA(ChatMessage chat, Dialog dialog);

        void onThreadOptionA(List<ChatMessage> chats, Dialog dialog);

        void onThreadOptionB(ChatMessage chat, Dialog dialog);

        void onThreadOptionB(List<ChatMessage> chats, Dialog dialog);

        void onThreadOptionC(ChatMessage chats, Dialog dialog);

        void onThreadOptionD(ChatMessage chats, Dialog dialog);

        void onThreadOptionE(ChatMessage chats, Dialog dialog);

        void onThreadOptionF(ChatMessage chats, Dialog dialog);

        void onThreadOptionG(ChatMessage chats, Dialog dialog);
    }

    /**
     * Email callbacks with the stored EmailMessage. A comes from the delete row and B from the
     * reintent row.
     */
    interface EmailListener {
        void onEmailOptionA(EmailMessage email, Dialog dialog);

        void onEmailOptionB(EmailMessage email, Dialog dialog);
    }
}
