/*
 * Shows one contact's details. It reads a User parcelable from the launching intent and adds
 * ContactDetailFragment over the whole content area, passing along the intent's action. The screen
 * is opened through launch, which looks the user up by email. The options menu offers a favorite
 * toggle whose icon and title follow the contact's current state.
 */
package com.elvotra.siju;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ContactDetailActivity extends MainActivity {

    private User contact;



    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an intent nothing is added; a missing USER extra finishes the activity.
        if (getIntent() != null) {
            this.contact = getIntent().getParcelableExtra("USER");
            String action = getIntent().getAction();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if(contact == null)
                finish();

            // Any failure building or committing the fragment is logged and closes the activity.
            try {
                fragmentTransaction.add(android.R.id.content, ContactDetailFragment.newInstance(contact, action), null);
                fragmentTransaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }


    /**
     * RESULT_CODE is used as the request code, so the caller's onActivityResult gets it back.
     */
    public static void launch(Activity activity, String email, int RESULT_CODE) {
        User user = ContactManager.getInstance((Context) activity).getUserByEmail(email);
        Intent i = new Intent(activity, ContactDetailActivity.class);
        i.setAction("com.elvotra.siju.actions.view_contact");
        i.putExtra("USER", user);
        activity.startActivityForResult(i, RESULT_CODE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Team contacts get no menu items, and returning true still shows the empty menu.
        if (contact.isTeemSIJU()) {
            return true;
        }

        getMenuInflater().inflate(R.menu.contact_detail_menu, menu);
        MenuItem favorite = menu.findItem(R.id.action_favorite);
        if (contact.isFavorite) {
            favorite.setIcon(R.drawable.ic_favorite_black_24dp);
            favorite.setTitle(R.string.delete_favorite);
        } else {
            favorite.setIcon(R.drawable.ic_favorite_border_black_24dp);
            favorite.setTitle(R.string.add_favorite);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button closes this screen; the item is still passed on to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
