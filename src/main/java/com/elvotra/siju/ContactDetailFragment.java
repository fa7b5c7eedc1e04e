/*
 * Shows a contact's detail screen: a header photo or generated avatar, a name and last-seen
 * subtitle, a strip of shared pictures, rows for phones, emails and the chat account, and a block
 * toggle. newInstance stores the user, an action string and the shared picture list in static
 * fields, and every instance reads them from there. After onCreateView has looked up the views,
 * onActivityCreated calls bindContact, which fills the header and then calls populateDetails to
 * rebuild the rows. Both edit flows start the system contact editor with request code 15, and
 * onActivityResult then rebinds the screen and resyncs the contact.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

/**
 * Holds no arguments Bundle; all data comes from the static fields set by newInstance, so
 * newInstance must run before the fragment reaches onActivityCreated.
 */
public class ContactDetailFragment extends Fragment {
    private static final String TAG = "dk";

    private RelativeLayout contactImage;
    private ImageView profileImage;
    private LinearLayout emailLayout;
    private LinearLayout phoneLayout;
    private LinearLayout sharedImagesSpace;
    private LinearLayout sijuAccountLayout;
    private TextView nameText;
    private TextView subtitleText;
    private RecyclerView imagesRecycler;
    private ImagesAdapter imagesAdapter;
    private AppCompatButton blockButton;

    /**
     * Static, so a second call to newInstance replaces these values for any live instance as well.
     */
    private static List<String> sharedPictures;
    private static String action;
    private static User contact;


    /**
     * Inflates one phone row into phoneLayout without attaching it, because populateDetails adds
     * it with its own layout params.
     */
    private RelativeLayout createPhoneRow(int type, String label, final String number) {
        RelativeLayout ll = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.contact_detail_row, phoneLayout, false);
        TextView headerText = ll.findViewById(R.id.contact_detail_header);
        TextView itemText = ll.findViewById(R.id.contact_detail_item);
        TextView nameText = ll.findViewById(R.id.contact_detail_name);

        View.OnClickListener clickListener = null;

        // Only the placeholder call passes a null label with type 0. populateDetails passes each
        // number's own phone type, whose order matches Phone.TYPE_*.
        if (label == null && type == 0) {
            itemText.setText(R.string.no_phone);
            nameText.setText(getResources().getString(R.string.phone_number));
        } else {
            // getTypeLabel gives the localized name for the type, or the passed label when the
            // type is the custom one.
            CharSequence headerStr = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, label);
            nameText.setText(getResources().getString(R.string.phone_number));
            headerText.setText(headerStr);
            itemText.setText(number);

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only fills in the dialer with the tel: URI; the user still has
                    // to place the call.
                    String uri = "tel:" + number;
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    Uri phoneUri = Uri.parse(uri);
                    intent.setData(phoneUri);
                    startActivity(intent);
                }
            };
        }

        ll.setOnClickListener(clickListener);

        return ll;
    }





    /**
     * Keeps the user, the action and the picture list in static fields instead of fragment
     * arguments; the picture list is taken once here and is not reloaded when bindContact runs
     * again.
     */
    public static ContactDetailFragment newInstance(@NonNull User user, String contactAction) {
        contact = user;
        action = contactAction;
        sharedPictures = user.getAllPicturesShared();
        return new ContactDetailFragment();
    }


    /**
     * Opens the best local profile picture in a viewer; it is set as the photo's click listener
     * only when that photo is loaded through Glide.
     */
    private void onProfileImageClick(View view) {
        StorageUtils.viewPicture(getContext(), contact.getBestPictureProfileLocalPath());
    }

    private static void dismissDialog(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        dialog.dismiss();
    }

    /**
     * Every branch, including default, returns true, so every toolbar item counts as handled here.
     */
    private boolean handleMenuItem(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_edit:


                // A contactID of null or 0 means no device contact is linked, so the address and
                // name are handed to ContactManager to show or create one.
                if (contact.contactID== null || contact.contactID == 0L){
                    try {
                        // The InternetAddress constructor with a personal name can throw
                        // UnsupportedEncodingException while encoding the name; it is only
                        // printed, and the edit then does nothing.
                        InternetAddress mAddress = new InternetAddress(contact.email, contact.name);
                        ContactManager.getInstance(getContext()).showOrCreateContact(mAddress);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }else {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    Uri ur = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.contactID);
                    intent.setData(ur);
                    // Asks the contacts editor to return to this app after saving, so that
                    // onActivityResult with code 15 runs and refreshes the screen.
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    startActivityForResult(intent, 15);


                }

                return true;
            case R.id.action_favorite:
                // The flag is toggled first, so the lines below read the new state: after adding a
                // favorite the title offers removal and the filled icon is shown.
                contact.setFavorite(getContext(), !contact.isFavorite);
                int message = contact.isFavorite ? R.string.delete_favorite : R.string.add_favorite;
                item.setIcon(contact.isFavorite ?
                        R.drawable.ic_favorite_black_24dp :
                        R.drawable.ic_favorite_border_black_24dp);
                item.setTitle(message);
                return true;
            case R.id.action_delete:
                // Deletion runs only from the positive button of this confirmation dialog; the
                // negative button just closes it.
                new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                        .title(R.string.information)
                        .content("\u00bfEsta seguro que desea eliminar este contacto?")
                        .positiveText("Eliminar")
                        .negativeText(R.string.CANCEL)
                        .onPositive((dialog, which) -> deleteContact(dialog, which))
                        .onNegative((dialog, which) -> dismissDialog(dialog, which))
                        .show();
                return true;
            default:
                return true;

        }
    }

    /**
     * After local data is removed, the host activity gets RESULT_OK with the user_deleted action
     * and is finished, so the caller can drop the contact from its list.
     */
    private void deleteContact(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        dialog.dismiss();
        // Delete all local data from user.
        contact.deleteUserAndConversations(getContext());
        Intent returnIntent = new Intent();
        returnIntent.setAction("com.elvotra.siju.actions.user_deleted");
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    /**
     * Builds an email row the same way as createPhoneRow; the type label is computed but not
     * shown, so only the address and the fixed email heading appear.
     */
    private RelativeLayout createEmailRow(int type, String label, final String email) {
        RelativeLayout ll = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.contact_detail_row, emailLayout, false);
        ImageView email_icon = ll.findViewById(R.id.contact_detail_icon);
        TextView itemText = ll.findViewById(R.id.contact_detail_item);
        TextView nameText = ll.findViewById(R.id.contact_detail_name);
        View.OnClickListener clickListener = null;

        // Only the null label with type 0 from createEmptyEmailRow gives the placeholder;
        // populateDetails passes type 1, so a null label from the library still yields a real row.
        if (label == null && type == 0) {
            itemText.setText(R.string.no_mail);
            nameText.setText(getResources().getString(R.string.email_address));
        } else {
            ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), type, label);
            nameText.setText(getResources().getString(R.string.email_address));
            itemText.setText(email);

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an address opens the app's own composer for that address through
                    // EmailComposer.
                    startActivity(EmailComposer.newComposeIntent(getContext(), email));
                }
            };
        }

        ll.setOnClickListener(clickListener);

        return ll;
    }

    /**
     * Passes type 0 and a null label, the exact pair that selects the placeholder branch of
     * createPhoneRow.
     */
    private RelativeLayout createEmptyPhoneRow() {
        return createPhoneRow(0, null, null);
    }

    private RelativeLayout createEmptyEmailRow() {
        return createEmailRow(0, null, null);
    }

    /**
     * Builds the chat account row; unlike the other rows it has a click action in both branches.
     */
    private RelativeLayout createSijuAccountRow(int type, String label, final String email) {
        RelativeLayout ll = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.contact_detail_row, sijuAccountLayout, false);
        ImageView email_icon = ll.findViewById(R.id.contact_detail_icon);
        TextView itemText = ll.findViewById(R.id.contact_detail_item);
        TextView nameText = ll.findViewById(R.id.contact_detail_name);
        View.OnClickListener clickListener = null;

        email_icon.setVisibility(View.VISIBLE);

        // Placeholder branch: tapping opens the add-account dialog. populateDetails passes type 1
        // and "", so its call always takes the other branch.
        if (label == null && type == 0) {
            itemText.setText(R.string.no_siju_account);
            nameText.setText(getResources().getString(R.string.siju_account));


            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddAccountDialog();
                }
            };
        } else {
            // Clears the icon image but leaves the view visible, so its space is kept in the row.
            email_icon.setImageDrawable(null);
            nameText.setText(getResources().getString(R.string.siju_account));
            itemText.setText(email);

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts a chat with the static contact's email, not with the email parameter;
                    // the two are equal for the call in populateDetails.
                    ChatActivity.startChat(getContext(), contact.email, false, "", null, "");
                }
            };
        }

        ll.setOnClickListener(clickListener);



        return ll;
    }

    /**
     * Refreshes the whole screen from the static contact; it runs from onActivityCreated and again
     * after the contacts editor returns.
     */
    private void bindContact() {
        Log.d(TAG, "setContact " + contact.toString());
        // Downloads the large profile picture only when a remote path exists and no large avatar
        // is stored locally.
        if (!contact.getPictureProfilePath().isEmpty() && (contact.largeAvatar == null || contact.largeAvatar.isEmpty())) {
            contact.downloadPicture(getContext(), contact.getPictureProfilePath(), true, new StringCallback() {
                @Override
                public void onResult(String localPathProfile) {
                    // The callback can arrive after the fragment has been detached; getActivity is
                    // then null and the result is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // The download callback is not assumed to run on the main thread, so Glide
                    // loading and the view update are posted to it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(getContext())
                                    .load(localPathProfile)
                                    .centerCrop()
                                    .error(R.drawable.ic_image_black_24dp)
                                    .into(profileImage);
                        }
                    });
                }
            });
        }
        nameText.setText(contact.name);//add name
        // Subtitle choice: no last-seen value (null or 0) shows the email with "@" highlighted; a
        // value that isRecent rejects for the window of 5 shows the time-separator text; otherwise
        // the online text is shown.
        if (contact.getLastSeen() == null || contact.getLastSeen() == 0) {
            subtitleText.setText(ChatUtils.highlightTextWithStyle(getContext(), ContextCompat.getColor(getContext(), R.color.colorAccent), "@", contact.email, false));//add email
        } else if (!ChatUtils.isRecent(contact.getLastSeen(), 5)) {
            String lastSeen = ChatMessage.timeSeparatorStyle(contact.getLastSeen(), getContext(), true, true);
            subtitleText.setText("\u00falt. vez " + lastSeen);
            subtitleText.setAllCaps(false);
        } else {
            subtitleText.setText("Online ahora");
        }

        // A photo is loaded only when a local path exists and the email lacks that domain;
        // otherwise the generated avatar header is built at once.
        if (!contact.email.contains("@messenger.example") && !contact.getBestPictureProfileLocalPath().isEmpty()) {
            Glide.with(getContext())
                    .load(contact.getBestPictureProfileLocalPath())
                    .centerCrop()
                    .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                        // Falls back to the generated avatar header when the picture can't be loaded
                        @Override
                        public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                            // Builds the generated avatar into contactImage and paints the photo
                            // view with the contact's color, the same as the no-photo branch
                            // below.
                            new ProfileHeader(getContext(), AppSettings.getInstance(getContext()), contact.avatar, contact.color_code, contact.name, ProfileHeader.AvatarSize.EXTRALARGE, contact.email, contactImage, contact.color_code, false, null);
                            profileImage.setBackgroundColor(contact.color_code);
                            // Returning false leaves Glide to finish the request in its normal
                            // way.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(profileImage);
            profileImage.setOnClickListener(v -> onProfileImageClick(v));
        } else {
            new ProfileHeader(getContext(), AppSettings.getInstance(getContext()), contact.avatar, contact.color_code, contact.name, ProfileHeader.AvatarSize.EXTRALARGE, contact.email, contactImage, contact.color_code, false, null);
            profileImage.setBackgroundColor(contact.color_code);
        }


        // A new adapter is made on each bind over the same static list, so rebinding does not add
        // duplicate thumbnails.
        imagesAdapter = new ImagesAdapter(getContext(), sharedPictures);
        imagesRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        imagesRecycler.setAdapter(imagesAdapter);
        imagesAdapter.setOnImageClickListener(path -> openPicture(path));
        // With no shared pictures the whole section is hidden; it is not made visible again in
        // this class.
        if (sharedPictures.size() == 0) {
            sharedImagesSpace.setVisibility(View.GONE);
        }

        populateDetails();
    }

    private void openPicture(String path) {
        StorageUtils.viewPicture(getContext(), path);

    }

    /**
     * Opens an email input dialog; a confirmed address goes to addEmailToContact.
     */
    private void showAddAccountDialog() {

        CodeDialog.createWithFlag(getActivity(), CodeDialog.InputType.BYEMAIL, "Agregar cuenta", "", true, (dialog, newEmail) -> {
            addEmailToContact(dialog, newEmail);
        });
    }

    /**
     * Opens the system contact editor with the new address prefilled as a work email through
     * Insert.DATA; the user must still save it there.
     */
    private void addEmailToContact(CodeDialog dialog, String newEmail) {
        dialog.dismiss();
        // Fetches the URI of the selected contact
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // Depends on contact.contactID being set, because it is unboxed to build the contact URI.
        Uri ur = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.contactID);
        intent.setData(ur);

        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Email.DATA, newEmail);
        row.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        data.add(row);

        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        // Uses the same request code 15 as the edit menu item, so onActivityResult handles both
        // flows alike.
        startActivityForResult(intent, 15);
    }

    /**
     * Looks up the device contact whose ContactId equals the user's id and uses the first match;
     * with no match both lists get their placeholder rows.
     */
    private void populateDetails() {
        com.github.tamir7.contacts.Contact lContact = null;
        List<com.github.tamir7.contacts.Contact> cs = com.github.tamir7.contacts.Contacts.getQuery().whereEqualTo(com.github.tamir7.contacts.Contact.Field.ContactId, contact.getUserID()).find();
        if (cs.size() > 0) {
            lContact = cs.get(0);
        }

        // List the contact phones:
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Existing rows are removed first, so repeated binds replace rows instead of adding to
        // them.
        phoneLayout.removeAllViews();
        if (lContact != null && !lContact.getPhoneNumbers().isEmpty()) {
            for (com.github.tamir7.contacts.PhoneNumber phone : lContact.getPhoneNumbers()) {
                // The enum name is never null, so a real phone never takes the placeholder branch
                // of createPhoneRow.
                final RelativeLayout row = createPhoneRow(phone.getType().ordinal(), phone.getType().name(), phone.getNumber());
                phoneLayout.addView(row, rowParams);
            }
        } else {
            //If no phone add a empty row
            phoneLayout.addView(createEmptyPhoneRow(), rowParams);
        }
        //List the contact Email
        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        emailLayout.removeAllViews();
        if (lContact != null && !lContact.getEmails().isEmpty()) {
            for (com.github.tamir7.contacts.Email email : lContact.getEmails()) {
                final RelativeLayout row = createEmailRow(1, email.getLabel(), email.getAddress());
                emailLayout.addView(row, emailParams);
            }
        } else {
            //If no email add a empty row
            emailLayout.addView(createEmptyEmailRow(), emailParams);
        }

        //Show the email that secure the chat
        LinearLayout.LayoutParams sijuAccountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sijuAccountLayout.removeAllViews();

        final RelativeLayout row = createSijuAccountRow(1, "", contact.email);
        sijuAccountLayout.addView(row, sijuAccountParams);

        // Hidden for team accounts; for others the text shows whether a tap will block or unblock.
        blockButton.setVisibility(contact.isTeemSIJU() ? View.GONE : View.VISIBLE);
        blockButton.setText(contact.isInBlackList ? getText(R.string.remove_back_list) : getText(R.string.add_black_list));//Checked if contact is in back list
        //Set listener on block button
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//When block button clicked
                // Reads the old state, asks setBlackList to store the opposite, then relabels from
                // the field so the text follows the stored state.
                boolean isInBlackList = contact.isInBlackList;
                contact.setBlackList(getContext(), !isInBlackList);
                blockButton.setText(contact.isInBlackList ? getText(R.string.remove_back_list) : getText(R.string.add_black_list));
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindContact();
        // The edit_contact action opens the add-account dialog as soon as the screen is bound.
        if (action.equals("com.elvotra.siju.actions.edit_contact")) {
            showAddAccountDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 15 covers both editor flows, whatever resultCode the editor returned; the rebind
        // shows new data and syncContact pulls the device contact's changes into the app.
        if (requestCode == 15) {
            bindContact();
            new ContactSyncer().syncContact(getContext(), contact.contactID);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current static contact under the key "USER".
        outState.putParcelable("USER", contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_detail, container, false);


        contactImage = rootView.findViewById(R.id.contact_image);
        profileImage = rootView.findViewById(R.id.image_profile);
        emailLayout = rootView.findViewById(R.id.contact_email_layout);
        phoneLayout = rootView.findViewById(R.id.contact_phone_layout);
        sijuAccountLayout = rootView.findViewById(R.id.contact_siju_account_layout);
        nameText = rootView.findViewById(R.id.name);
        subtitleText = rootView.findViewById(R.id.sub_title);
        imagesRecycler = rootView.findViewById(R.id.images_shared);
        blockButton = rootView.findViewById(R.id.btnBloquear);
        sharedImagesSpace = rootView.findViewById(R.id.space_images_shared);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar_detail_contact);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setTitle(null);
        // Item clicks go straight to handleMenuItem through the toolbar listener.
        toolbar.setOnMenuItemClickListener(item -> handleMenuItem(item));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the contact by email into the static field, so later clicks use fresh data; the
        // views keep their old values until the next bindContact.
        contact = ContactManager.getInstance(getContext()).getUserByEmail(contact.email);

    }

    /**
     * Shows shared picture paths as a horizontal row of image cards and reports taps through
     * OnImageClickListener.
     */
    public static class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ImageViewHolder> {

        private Context context;
        private List<String> images;
        private OnImageClickListener listener;

        public interface OnImageClickListener {
            void openImage(String localPath);
        }

        public ImagesAdapter(Context context, List<String> images) {
            this.images = images;
            this.context = context;
        }


        @Override
        public ImagesAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Item views come from ViewFactory, and ImageViewHolder expects them to contain an
            // ImageView with id image.
            View itemView = ViewFactory.createImageCardView(context);
            return new ImageViewHolder(itemView);
        }

        class ImageViewHolder extends RecyclerView.ViewHolder {


            final ImageView image;

            ImageViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);

            }
        }

        public void setOnImageClickListener(OnImageClickListener listener) {
            this.listener = listener;
        }


        @Override
        public void onBindViewHolder(ImagesAdapter.ImageViewHolder holder, final int position) {
            Glide.with(context).load(images.get(position)).asBitmap().centerCrop().error(R.drawable.ic_image_black_24dp).into(holder.image);
            // The click sends the path at the bound position; with no listener set, taps do
            // nothing.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.openImage(images.get(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return images.size();
        }


        @Override
        public long getItemId(int position) {
            // The id is derived from the path's hash, so two equal paths get the same id.
            return images.get(position).hashCode();
        }
    }


}
