package com.elvotra.siju;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import javax.mail.internet.InternetAddress;

/**
 * Converts InternetAddresses to the format used by the GUI.
 *
 */
public class AddressFormatter {
    private static AddressFormatter instance;
    private Context context;

    private AddressFormatter(Context context) {
        this.context = context;
    }

    /**
     * The first Context passed is kept for the life of the process. Contexts passed in later calls
     * are ignored.
     */
    public static synchronized AddressFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new AddressFormatter(context);
        }
        return instance;
    }
    public static CharSequence formatAddress(InternetAddress address, ContactManager mContactService) {
        // showName is false here, so the colour argument has no effect on the result.
        return formatAddressSpan(address, mContactService, true, false, 0xFF00008F);
    }
    /**
     * Lookup order is contact name, then personal name, then bare address. The colour span is
     * applied only when showName is set and the contact manager returns a name.
     */
    static CharSequence formatAddressSpan(InternetAddress address, ContactManager mContactService, boolean showDisplayName, boolean showName, int nameColour) {
        CharSequence displayName = null;
        if (!showDisplayName) {
            return address.getAddress();
        }

        if (mContactService != null) {
            displayName = mContactService.getDisplayName(address);

            if (displayName != null) {
                if (showName) {
                    SpannableString phrased = new SpannableString(displayName);
                    // The span covers the whole name, so text appended after it is not coloured.
                    phrased.setSpan(new ForegroundColorSpan(nameColour), 0, phrased.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return phrased;
                } else {
                    return displayName;
                }
            }
        }
        // fall back to the personal name, then to the plain address
        if (!TextUtils.isEmpty(address.getPersonal())) {
            return address.getPersonal();
        }
        return address.getAddress();
    }
    public static CharSequence formatAddresses(InternetAddress[] addresses, ContactManager mContactService) {
        if (addresses == null) {
            return null;
        }
        /* Contact lookup is disabled for lists of 50 or more addresses */
        if (addresses.length >= 50) {
        	// Reassigning the parameter only disables lookup for this call. The caller's manager
        	// is left untouched.
        	mContactService = null;
        }
        SpannableStringBuilder mResultAddressList = new SpannableStringBuilder();
        for (int index = 0; index < addresses.length; index++) {
            mResultAddressList.append(formatAddress(addresses[index], mContactService));
            // Entries are joined by a comma with no space. Three addresses give "a,b,c".
            if (index < addresses.length - 1) {
                mResultAddressList.append(',');
            }
        }
        return mResultAddressList;
    }
    /**
     * Calculates the display name of a message's contact.
     *
     * @param settings The app's settings
     * @param from The sender addresses
     * @param to The recipient addresses
     * @return The contact's name
     */
    public CharSequence getDisplayName(AppSettings settings, InternetAddress[] from, InternetAddress[] to) {
        ContactManager contactService = ContactManager.getInstance(context);

        final CharSequence name;

        // When the first sender is the account, recipients are shown after the "to" label.
        // Otherwise the senders are shown. An empty from array takes the sender branch and ends up
        // as the placeholder.
        if (from.length > 0 && settings.isAccountAddress(from[0])) {
        	CharSequence foCC = formatAddresses(to, contactService);
            name = foCC == null ? null : new SpannableStringBuilder(context.getString(R.string.message_to_label)).append(foCC);
        } else {
        	CharSequence fromCC = formatAddresses(from, contactService);
            name = fromCC;
        }
        String ret = null;
        if (name != null) {
            // Every space is removed from the whole result, including the label. For example, "x
            // y" becomes "xy".
            ret = name.toString().replace(" ","");
        } else {
            ret = "Desconocido";
        }
        // Any result of fewer than three characters is replaced by the placeholder.
        if (ret.isEmpty() || ret.length() <= 2) {
            ret = "Desconocido";
        }
        Log.d("getDisplayName", "name " + ret);
        return ret;
    }

    /**
     * Returns true, if one of the provided addresses is the own account.
     *
     * @param settings
     *         The app's settings
     * @param address
     *         The addresses to test
     * @return Returns {@code true}, if one of the provided addresses is the own account
     */
    public boolean containsAccountAddress(AppSettings settings, InternetAddress[] address) {
    	// An empty array returns false.
    	for(int i = 0; i < address.length; i++) {
    		if (settings.isAccountAddress(address[i])) {
    			return true;
    		}
    	}
        return false;
    }
    /**
     * Calculates the address of a message's contact.
     *
     * @param settings The app's settings
     * @param from The sender addresses
     * @param to The recipient addresses
     * @return The contact's address
     */
    public CharSequence getDisplayAddress(AppSettings settings, InternetAddress[] from, InternetAddress[] to) 
    {
    	InternetAddress contact;
    	// When the account sent the message, the first recipient is used. If there are no
    	// recipients, the sender is used instead.
    	if (from.length > 0 && settings.isAccountAddress(from[0])) 
    	{
    		if (to != null && to.length > 0) 
    		{
    			contact = to[0];
    		} else {
    			contact = from[0];
    		}
    	} else {
    		// The from array must hold at least one address, because this branch reads from[0]
    		// without checking.
    		contact = from[0];
    	}
    	CharSequence address = contact.getAddress();
    	// An address of zero or one character is replaced by the placeholder.
    	if (address.length() <= 1) 
    	{
    		address = "Desconocido";
    	}
        return address;
    }
}
