/*
 * Feeds recipient rows to an Android list or autocomplete view and draws each recipient's avatar.
 * The list holds the recipient list given to setItems and creates rows in newView, which stores a
 * ViewHolder in each row's tag; getView then reuses or creates a row and fills it in bindView.
 * setFilterPattern stores a query that highlightMatches later colours inside the label and
 * address. The static bindAvatar picks a fixed drawable for some addresses and one address domain.
 * For any other address it shows a Glide-loaded photo or a coloured letter icon.
 */
package com.elvotra.siju;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elvotra.siju.Recipients.Recipient;
import com.github.akashandroid90.imageletter.MaterialLetterIcon;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Positions index straight into the current items list, so getItemId returns the position itself
 * and ids change whenever setItems swaps the list.
 */
public class ContactAdapter extends BaseAdapter implements Filterable {

	private static final String TAG = "ck";

	private final Context context;
	private List<Recipient> items;
	/**
	 * Query text kept between calls; null turns highlighting off. It is read each time a row is
	 * bound, so a new pattern shows only on rows bound afterwards.
	 */
	private String filterPattern;

	public ContactAdapter(Context c) {
		this.context = c;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every row this adapter binds must come from here, because bindView casts the view's tag to
	 * ViewHolder.
	 */
	public View newView(ViewGroup parent) {
		View v = ViewFactory.createContactItemView(context,false);
		v.setTag(new ViewHolder(v));
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		View v = convertView;
		if (v == null) {
			v = newView(container);
		}
		// getEntry returns null when no list has been set. getCount is 0 in that case, so the list
		// should not ask for a row then.
		Recipient item = getEntry(position);
		bindView(v, item);
		return v;
	}

	public Recipient getEntry(int position) {
		return items == null ? null : items.get(position);
	}

	/**
	 * Both the display label and the raw address pass through highlightMatches, so the current
	 * pattern is coloured in each text line.
	 */
	public void bindView(View view, Recipient recipient) {
		ViewHolder h = (ViewHolder) view.getTag();
		h.labelView.setText(highlightMatches(recipient.getLabel(context)));
		String address = recipient.address.getAddress();
		h.infoView.setText(highlightMatches(address));
		ContactAdapter.bindAvatar(context, h.avatarView, recipient, false);
	}

	/**
	 * Holds the three child views looked up once per row, so rebinding a reused row needs no
	 * further findViewById calls.
	 */
	private static class ViewHolder {
		public final TextView labelView;
		public final TextView infoView;
		public final MaterialLetterIcon avatarView;

		public ViewHolder(View v) {
			labelView = v.findViewById(R.id.label);
			infoView = v.findViewById(R.id.info);
			avatarView = v.findViewById(R.id.avatar);
		}
	}

	public void setFilterPattern(String pattern) {
		filterPattern = pattern;
	}

	/**
	 * notifyDataSetChanged makes the list view call getCount and getView again for the new list.
	 */
	public void setItems(List<Recipient> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * The pattern is compiled as literal text and matched without regard to case, so characters
	 * such as '.' or '+' in the query are matched as themselves. Each match gets its own
	 * light-blue span. For example, the query "an" on "Anna Banner" colours characters 0–2 ("An")
	 * and 6–8 ("an").
	 */
	public Spannable highlightMatches(String input) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(input);
		if (filterPattern == null) {
			return spannable;
		}
		Pattern pattern = Pattern.compile(filterPattern, Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(input);
		while (m.find()) {
			spannable.setSpan(
				new ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.holo_blue_light)),
				m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Filter getFilter() {
		// Reports the current list as it stands and then only refreshes the list view. Query
		// matching is shown by highlighting, not by dropping rows.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// The current items are returned unfiltered
				if (items == null) {
					// With no list set, no FilterResults object is produced; publishResults still
					// refreshes the list.
					return null;
				}
				FilterResults results = new FilterResults();
				results.values = items;
				results.count = items.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	/**
	 * The first three comparisons are exact and case-sensitive, and the domain suffix is tested
	 * only after them. An address matching an earlier branch never reaches a later one. The colour
	 * is computed before the branches because the letter icon and the Glide failure handler both
	 * need it.
	 */
	public static void bindAvatar(final Context context, final MaterialLetterIcon avatarView, final Recipient entry, boolean animate) {
        int color;
        color = ContactManager.getInstance(context).getColorForEmail(entry.address.getAddress());

        if(entry.address.getAddress().equals("assistant@mail.example")){
            if (AppSettings.getInstance(context).isDarkTheme())
                avatarView.setImageResource(R.drawable.ic_siju_icon_00_laura_dark);
            else
                avatarView.setImageResource(R.drawable.ic_siju_icon_00_laura_500px);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatarView.setShapeType(0);
        }else if(entry.address.getAddress().equals("support@mail.example")){
            if (AppSettings.getInstance(context).isDarkTheme())
                avatarView.setImageResource(R.drawable.ic_siju_icon_staff_cuyo_dark);
            else
                avatarView.setImageResource(R.drawable.ic_siju_icon_staff_cuyo);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            avatarView.setShapeType(0);
        }else if(entry.address.getAddress().equals("requests@service.example")){
            avatarView.setImageResource(R.drawable.ic_siju_icon_staff_posi);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            avatarView.setShapeType(0);
        }else if(entry.address.getAddress().equals("contact@mail.example")){
            avatarView.setImageResource(R.drawable.ic_siju_icon_staff_info);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            avatarView.setShapeType(0);
        }else if(entry.address.getAddress().endsWith("@staff.example")){
            if (AppSettings.getInstance(context).isDarkTheme())
                avatarView.setImageResource(R.drawable.ic_siju_icon_staff_cuyo_dark);
            else
                avatarView.setImageResource(R.drawable.ic_siju_icon_staff_cuyo);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            avatarView.setShapeType(0);
        } else {
            // The letter icon gets the whole address when it is longer than one character, so
            // "bob@x" passes the full string, while "a" or "" shows "?". The letter is white only
            // when the colour is dark and the app theme is light; otherwise it uses the dark card
            // colour. The animate flag only sets the letter size to 15.
            if(entry.avatarUri == null){
                avatarView.setOval(true);
                avatarView.setShapeType(1);
                avatarView.setShapeColor(color);
                avatarView.setLetter(entry.address.getAddress().length() > 1 ? entry.address.getAddress() : "?");
                if(ChatUtils.isDarkColor(color) &&
                        !AppSettings.getInstance(context).isDarkTheme()){
                    avatarView.setLetterColor(ThemeColors.white);
                }else {
                    avatarView.setLetterColor(ContextCompat.getColor(context, R.color.cardview_dark_background));
                }
                avatarView.setInitials(true);
                if(animate)
                    avatarView.setLetterSize(15);
                avatarView.setInitialsNumber(1);
            }else {
                // The image path starts with the same oval setting the letter fallback uses. The
                // catch only handles exceptions thrown while the Glide request is being set up,
                // not failures during the load itself.
                try {
                    avatarView.setOval(true);
                    avatarView.setShapeType(0);
                    // On load failure, fall back to the letter icon
                    Glide.with(context).load(entry.avatarUri)
                            .listener(new RequestListener<Uri, GlideDrawable>() {
                                @Override
                                public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // Returning false lets Glide put the loaded image into the
                                    // view as usual.
                                    return false;
                                }

                                @Override
                                public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    // This repeats the letter-icon setup of the no-URI branch.
                                    // Changes to one copy need the same change in the other.
                                    avatarView.setOval(true);
                                    avatarView.setShapeType(1);
                                    avatarView.setShapeColor(color);
                                    avatarView.setLetter(entry.address.getAddress().length() > 1 ? entry.address.getAddress() : "?");
                                    if(ChatUtils.isDarkColor(color) &&
                                            !AppSettings.getInstance(context).isDarkTheme()){
                                        avatarView.setLetterColor(ThemeColors.white);
                                    }else {
                                        avatarView.setLetterColor(ContextCompat.getColor(context, R.color.cardview_dark_background));
                                    }
                                    avatarView.setInitials(true);
                                    if(animate)
                                        avatarView.setLetterSize(15);
                                    avatarView.setInitialsNumber(1);
                                    // Returning false still lets Glide run its normal error
                                    // handling on the target after the letter icon is set.
                                    return false;
                                }
                            })
                            .centerCrop().into(avatarView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
	}

}
