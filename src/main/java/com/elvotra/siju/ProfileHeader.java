/*
 * Builds a contact avatar inside a caller-supplied RelativeLayout and later refreshes the presence
 * badge on it. The first constructor clears the layout and takes its sizes from one row of
 * sizeSpecs. It then adds the avatar with id image_avatar, which is a fixed staff image, a letter
 * icon, or a Glide-loaded picture that falls back to the letter icon. A selection check and a
 * status badge follow, both anchored to the avatar's bottom end. The second constructor builds the
 * same layout for a room, using a fixed image and only the check. bindStatusIcon later finds the
 * badge by id ico_avatar and switches it between a round icon and an elapsed-time pill, and
 * restoreStatusBadge undoes the pill using values saved in a view tag.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.github.akashandroid90.imageletter.MaterialLetterIcon;

public class ProfileHeader {
    /**
     * Rows are looked up by the enum name in column 0. The letter size is handed on as a plain
     * number, while the avatar size, badge size and badge margin are dp values that the
     * constructors convert to pixels. A negative margin moves the badge past the avatar's end edge
     * instead of inside it.
     */
    private static final String[][] sizeSpecs = {
            // size, letter size, avatar size, status icon size, status icon margin
            {"SMALL",      "30",  "40" , "16", "-1"},
            {"MEDIUM",     "30",  "52" , "21", "-1"},
            {"LARGE",      "60",  "90" , "30",  "4"},
            {"EXTRALARGE", "90", "120" , "40",  "9"}
    };


    /**
     * Each constant selects one ThemeColors value for the badge background: BLACK gives softBlack,
     * GRAY gives gray6, GRAYDARK gives darkSlate and WHITE gives white.
     */
    public enum AvatarTint {
        BLACK,
        GRAY,
        GRAYDARK,
        WHITE
    }

    /**
     * Each constant must match a row name in sizeSpecs exactly, because findSizeSpec compares by
     * name; a constant without a row gets the SMALL row.
     */
    public enum AvatarSize {
        SMALL,
        MEDIUM,
        LARGE,
        EXTRALARGE
    }


    /**
     * HeaderTint may be an AvatarTint, an Integer colour, or anything else, including null, which
     * leaves the blue badge circle untinted. A Color of 0 means that no colour was given.
     */
    public ProfileHeader(Context Ctx, AppSettings Sets, final String headerurl
            , int Color, final String letter, final AvatarSize sizeRef, final String email
            , RelativeLayout profileLayout, Object HeaderTint, boolean isSelected, View.OnClickListener listener) {

        // Zero is read as unset, and the colour then comes from ContactManager for this e-mail.
        if(Color == 0) Color = ContactManager.getInstance(Ctx).getColorForEmail(email);

        // Staff accounts get fixed avatars and no status icon
        final boolean isSijuStaff = email.equals("assistant@chatapp.example")
                || email.equals("support@chatapp.example") || email.equals("postrequests@posts.example")
                || email.equals("info@mail.example") || email.endsWith("@devteam.example");


        // Clearing first lets the same layout be rebuilt on every bind without stacking a second
        // avatar and second badges. It also keeps the ids image_avatar, ico_avatar and
        // ico_selected unique within the layout.
        profileLayout.removeAllViews();

        // The icon letter is taken from the e-mail address
        final String _letter = email.trim();
        // Row fields by index: 1 is the letter size, 2 the avatar size, 3 the badge size and 4 the
        // badge end margin.
        final String[] c_o_l_w = ProfileHeader.findSizeSpec(sizeRef);



        int textsize = Integer.valueOf(c_o_l_w[1]);
        // Worked example for LARGE at a display density of 2.0: the badge is 30dp = 60px, its
        // margin 4dp = 8px, the padding 3dp = 6px and the avatar 90dp = 180px.
        int iconsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(c_o_l_w[3]), Ctx.getResources().getDisplayMetrics());
        int ico_rightsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(c_o_l_w[4]), Ctx.getResources().getDisplayMetrics());
        int ico_padding =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, Ctx.getResources().getDisplayMetrics());
        MaterialLetterIcon letterIcon = new MaterialLetterIcon(Ctx);
        int _imageAvatarH_W = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(c_o_l_w[2]), Ctx.getResources().getDisplayMetrics());

        int widthicomarginn = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, Ctx.getResources().getDisplayMetrics());
        // widthicomarginn is already in pixels and is added to the dp avatar size before a second
        // conversion. At density 2.0 with LARGE, 5dp gives 10px, so ico_big = (90 + 10)dp = 200px.
        int ico_big = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,Integer.valueOf(c_o_l_w[2]) + widthicomarginn, Ctx.getResources().getDisplayMetrics());
        int ico_w = _imageAvatarH_W;
        int ico_h = _imageAvatarH_W;

        // The post request account gets a slightly larger avatar
        if(_letter.equals("postrequests@posts.example")) {
            ico_w = ico_big;
            ico_h = ico_big;
        }


        RelativeLayout.LayoutParams avatarlayoutParams = new RelativeLayout.LayoutParams(ico_w,ico_h);

        // This margin of 13 is in raw pixels, not dp.
        avatarlayoutParams.setMarginEnd(13);
        letterIcon.setLayoutParams(avatarlayoutParams);

        // With a null listener the avatar gets no click handler.
        if(listener != null) {
            letterIcon.setOnClickListener(listener);
        }

        // Each staff branch needs isSijuStaff, which was tested on the raw e-mail, and also a
        // match on the trimmed address. The branch shows a bundled image with shape type 0 and no
        // letter, and some images change with the dark theme.
        if(isSijuStaff && _letter.equals("assistant@chatapp.example")){
            letterIcon.setImageResource(Sets.isDarkTheme() ? R.drawable.ic_siju_icon_00_laura_dark : R.drawable.ic_siju_icon_00_laura_500px);
            letterIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            letterIcon.setShapeType(0);

        }else if(isSijuStaff && _letter.equals("support@chatapp.example")){
            letterIcon.setImageResource(Sets.isDarkTheme() ? R.drawable.ic_siju_icon_staff_cuyo_dark : R.drawable.ic_siju_icon_staff_cuyo);
            letterIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            letterIcon.setShapeType(0);
        }else if(isSijuStaff && _letter.equals("postrequests@posts.example")){
            letterIcon.setImageResource(R.drawable.ic_siju_icon_staff_posi);
            letterIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            letterIcon.setShapeType(0);
        }else if(isSijuStaff && _letter.equals("info@mail.example")){
            letterIcon.setImageResource(R.drawable.ic_siju_icon_staff_info);
            letterIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            letterIcon.setShapeType(0);
        }else if(isSijuStaff && _letter.endsWith("@devteam.example")){
            letterIcon.setImageResource(Sets.isDarkTheme() ? R.drawable.ic_siju_icon_staff_cuyo_dark : R.drawable.ic_siju_icon_staff_cuyo);
            letterIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            letterIcon.setShapeType(0);
        }else if(headerurl == null || headerurl.isEmpty()){
            letterIcon.setOval(true);
            letterIcon.setShapeType(1);

            letterIcon.setShapeColor(Color);
            letterIcon.setLetter(_letter);
            // The letter is white only on a dark fill in the light theme; in every other case it
            // uses the dark card colour.
            int iscolorletter = ChatUtils.isDarkColor(Color) && !Sets.isDarkTheme() ? ThemeColors.white
                            : ContextCompat.getColor(Ctx, R.color.cardview_dark_background);
            letterIcon.setLetterColor(iscolorletter);
            letterIcon.setInitials(true);
            letterIcon.setInitialsNumber(1);
            // textsize is the raw column-1 value, for example 60 for LARGE, passed to the icon
            // without dp conversion.
            letterIcon.setLetterSize(textsize);
        }else {
            try {
                letterIcon.setOval(true);
                letterIcon.setShapeType(0);

                // Color is reassigned above, so it is not effectively final and must be copied
                // before the anonymous listener can capture it.
                final int boozkLetter = Color;

                final AppSettings _Sets = Sets;

                // Falls back to the letter icon when the image cannot be loaded
                Glide.with(Ctx)
                        .load(headerurl)
                        .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {

                            // Returning false lets Glide place the loaded image into letterIcon
                            // itself.
                            @Override
                            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache,
                                            boolean isFirstResource) {
                                return false;
                            }

                            // This runs later, after the constructor has returned, and only when
                            // the load fails. It turns the view into the same letter icon that the
                            // no-URL branch builds, using the copied colour and settings.
                            // Returning false leaves Glide's own failure handling in place.
                            @Override
                            public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                             boolean isFirstResource) {

                                letterIcon.setOval(true);
                                letterIcon.setShapeType(1);
                                letterIcon.setShapeColor(boozkLetter);
                                letterIcon.setLetter(_letter);
                                int iscolorletter = ChatUtils.isDarkColor(boozkLetter) && !_Sets.isDarkTheme() ? ThemeColors.white
                                        : ContextCompat.getColor(Ctx, R.color.cardview_dark_background);
                                letterIcon.setLetterColor(iscolorletter);
                                letterIcon.setInitials(true);
                                letterIcon.setInitialsNumber(1);
                                letterIcon.setLetterSize(Integer.valueOf(c_o_l_w[1]));
                                return false;
                            }
                        })
                        .centerCrop()
                        .into(letterIcon);
            }catch (Exception pointer) {
                // An exception while the request is being set up is only logged, and the avatar
                // stays an oval with no image and no letter.
                pointer.printStackTrace();
            }
        }
        // The id must be set before the badges are added, because their ALIGN_END and ALIGN_BOTTOM
        // rules refer to it.
        letterIcon.setId(R.id.image_avatar);
        profileLayout.addView(letterIcon);

        final ImageView ico_notify_status = new ImageView(Ctx);

        // The badge is a square of the column-3 size, held in from the avatar's end edge by the
        // column-4 margin.
        RelativeLayout.LayoutParams lpicoIcon = new RelativeLayout.LayoutParams(iconsize, iconsize);
        lpicoIcon.setMarginEnd(ico_rightsize);
        lpicoIcon.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lpicoIcon.addRule(RelativeLayout.ALIGN_END,R.id.image_avatar);
        lpicoIcon.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.image_avatar);

        ico_notify_status.setLayoutParams(lpicoIcon);
        ico_notify_status.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ico_notify_status.setPadding(ico_padding, ico_padding, ico_padding, ico_padding);


        // The first badge icon comes from ContactManager for the trimmed e-mail; bindStatusIcon
        // replaces it later.
        int imagehres = ContactManager.getInstance(Ctx).getIconResource(_letter);
        ico_notify_status.setImageResource(imagehres);
        ico_notify_status.setId(R.id.ico_avatar);

        // The check uses exactly the same size, margin and rules as the status badge, so both
        // views sit on the same spot.
        final ImageView ico_select = new ImageView(Ctx);
        RelativeLayout.LayoutParams lpicoselect = new RelativeLayout.LayoutParams(iconsize, iconsize);
        lpicoselect.setMarginEnd(ico_rightsize);
        lpicoselect.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lpicoselect.addRule(RelativeLayout.ALIGN_END,R.id.image_avatar);
        lpicoselect.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.image_avatar);

        ico_select.setLayoutParams(lpicoselect);
        ico_select.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ico_select.setPadding(ico_padding, ico_padding, ico_padding, ico_padding);
        ico_select.setId(R.id.ico_selected);
        ico_select.setImageDrawable(ContextCompat.getDrawable(Ctx, R.drawable.siju_icon_chat_select));

        // One circle drawable becomes the background of both badges. It stays the untinted blue
        // circle when HeaderTint is neither an AvatarTint nor an Integer.
        android.graphics.drawable.Drawable _drawable= ContextCompat.getDrawable(Ctx, R.drawable.circle_blue);
        if(HeaderTint instanceof AvatarTint) {
            switch ((AvatarTint) HeaderTint)  {
                case WHITE:
                    // On API 21 and up the drawable is wrapped and then tinted; below that, a
                    // SRC_IN colour filter fills it with the same solid colour. mutate() keeps the
                    // tint from reaching other drawables loaded from circle_blue.
                    if (Build.VERSION.SDK_INT >= 21) _drawable = DrawableCompat.wrap(_drawable);
                    if (Build.VERSION.SDK_INT >= 21)
                        DrawableCompat.setTint(_drawable.mutate(), ThemeColors.white);
                    else
                        _drawable.mutate().setColorFilter(ThemeColors.white, PorterDuff.Mode.SRC_IN);
                    break;
                case BLACK:
                    if (Build.VERSION.SDK_INT >= 21) _drawable = DrawableCompat.wrap(_drawable);
                    if (Build.VERSION.SDK_INT >= 21)
                        DrawableCompat.setTint(_drawable.mutate(), ThemeColors.softBlack);
                    else
                        _drawable.mutate().setColorFilter(ThemeColors.softBlack, PorterDuff.Mode.SRC_IN);
                    break;
                case GRAY:
                    if (Build.VERSION.SDK_INT >= 21) _drawable = DrawableCompat.wrap(_drawable);
                    if (Build.VERSION.SDK_INT >= 21)
                        DrawableCompat.setTint(_drawable.mutate(), ThemeColors.gray6);
                    else
                        _drawable.mutate().setColorFilter(ThemeColors.gray6, PorterDuff.Mode.SRC_IN);
                    break;
                case GRAYDARK:
                    if (Build.VERSION.SDK_INT >= 21) _drawable = DrawableCompat.wrap(_drawable);
                    if (Build.VERSION.SDK_INT >= 21)
                        DrawableCompat.setTint(_drawable.mutate(), ThemeColors.darkSlate);
                    else
                        _drawable.mutate().setColorFilter(ThemeColors.darkSlate, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }else if(HeaderTint  instanceof Integer) {
            // The Integer is used directly as an ARGB colour, through the same wrap-or-filter
            // steps as the named tints.
            if (Build.VERSION.SDK_INT >= 21) _drawable = DrawableCompat.wrap(_drawable);
            if (Build.VERSION.SDK_INT >= 21)
                DrawableCompat.setTint(_drawable.mutate(), (int) HeaderTint);
            else
                _drawable.mutate().setColorFilter((int)HeaderTint, PorterDuff.Mode.SRC_IN);
        }

        ico_notify_status.setBackground(_drawable);
        ico_select.setBackground(_drawable);

        // Adding the check first places the status badge above it in drawing order.
        profileLayout.addView(ico_select);
        profileLayout.addView(ico_notify_status);

        if (isSelected) {
            ico_notify_status.setVisibility(View.INVISIBLE);
        } else {
            ico_notify_status.setVisibility(View.VISIBLE);
        }

        ico_notify_status.setVisibility(!isSijuStaff ? ico_notify_status.getVisibility() : View.INVISIBLE);
        // The check is visible only when the avatar is selected.
        ico_select.setVisibility(!isSelected ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Builds a room avatar: a fixed ic_room_avatar image centred horizontally, with only the
     * selection check, tinted the same way as in the contact constructor. No view with id
     * ico_avatar is added, so bindStatusIcon, which expects that view, has nothing to work on in
     * this layout.
     */
    public ProfileHeader(Context Ctx, final String headerurl, final AvatarSize sizeRef, RelativeLayout profileLayout, Object HeaderTint, boolean isSelected, View.OnClickListener listener) {

        profileLayout.removeAllViews();
        final String[] c_o_l_w = ProfileHeader.findSizeSpec(sizeRef);

        int iconsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(c_o_l_w[3]), Ctx.getResources().getDisplayMetrics());
        int ico_rightsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(c_o_l_w[4]), Ctx.getResources().getDisplayMetrics());
        int ico_padding =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, Ctx.getResources().getDisplayMetrics());
        MaterialLetterIcon letterIcon = new MaterialLetterIcon(Ctx);
        int _imageAvatarH_W = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(c_o_l_w[2]), Ctx.getResources().getDisplayMetrics());

        int widthicomarginn = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, Ctx.getResources().getDisplayMetrics());
        int ico_w = _imageAvatarH_W;
        int ico_h = _imageAvatarH_W;

        RelativeLayout.LayoutParams avatarlayoutParams = new RelativeLayout.LayoutParams(ico_w,ico_h);
        // Unlike the contact avatar, this avatar is centred horizontally in the layout.
        avatarlayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        avatarlayoutParams.setMarginEnd(13);
        letterIcon.setLayoutParams(avatarlayoutParams);

        if(listener != null) {
            letterIcon.setOnClickListener(listener);
        }

        letterIcon.setOval(true);
        letterIcon.setImageResource(R.drawable.ic_room_avatar);
        letterIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        letterIcon.setShapeType(0);
        letterIcon.setId(R.id.image_avatar);
        profileLayout.addView(letterIcon);

        final ImageView ico_select = new ImageView(Ctx);
        RelativeLayout.LayoutParams lpicoselect = new RelativeLayout.LayoutParams(iconsize, iconsize);
        lpicoselect.setMarginEnd(ico_rightsize);
        lpicoselect.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lpicoselect.addRule(RelativeLayout.ALIGN_END,R.id.image_avatar);
        lpicoselect.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.image_avatar);

        ico_select.setLayoutParams(lpicoselect);
        ico_select.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ico_select.setPadding(ico_padding, ico_padding, ico_padding, ico_padding);
        ico_select.setId(R.id.ico_selected);
        ico_select.setImageDrawable(ContextCompat.getDrawable(Ctx, R.drawable.siju_icon_chat_select));

        android.graphics.drawable.Drawable _drawable= ContextCompat.getDrawable(Ctx, R.drawable.circle_blue);
        if(HeaderTint instanceof AvatarTint) {
            switch ((AvatarTint) HeaderTint)  {
                case WHITE:
                    if (Build.VERSION.SDK_INT >= 21) _drawable = DrawableCompat.wrap(_drawable);
                    if (Build.VERSION.SDK_INT >= 21)
                        DrawableCompat.setTint(_drawable.mutate(), ThemeColors.white);
                    else
                        _drawable.mutate().setColorFilter(ThemeColors.white, PorterDuff.Mode.SRC_IN);
                    break;
                case BLACK:
                    if (Build.VERSION.SDK_INT >= 21) _drawable = DrawableCompat.wrap(_drawable);
                    if (Build.VERSION.SDK_INT >= 21)
                        DrawableCompat.setTint(_drawable.mutate(), ThemeColors.softBlack);
                    else
                        _drawable.mutate().setColorFilter(ThemeColors.softBlack, PorterDuff.Mode.SRC_IN);
                    break;
                case GRAY:
                    if (Build.VERSION.SDK_INT >= 21) _drawable = DrawableCompat.wrap(_drawable);
                    if (Build.VERSION.SDK_INT >= 21)
                        DrawableCompat.setTint(_drawable.mutate(), ThemeColors.gray6);
                    else
                        _drawable.mutate().setColorFilter(ThemeColors.gray6, PorterDuff.Mode.SRC_IN);
                    break;
                case GRAYDARK:
                    if (Build.VERSION.SDK_INT >= 21) _drawable = DrawableCompat.wrap(_drawable);
                    if (Build.VERSION.SDK_INT >= 21)
                        DrawableCompat.setTint(_drawable.mutate(), ThemeColors.darkSlate);
                    else
                        _drawable.mutate().setColorFilter(ThemeColors.darkSlate, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }else if(HeaderTint  instanceof Integer) {
            if (Build.VERSION.SDK_INT >= 21) _drawable = DrawableCompat.wrap(_drawable);
            if (Build.VERSION.SDK_INT >= 21)
                DrawableCompat.setTint(_drawable.mutate(), (int) HeaderTint);
            else
                _drawable.mutate().setColorFilter((int)HeaderTint, PorterDuff.Mode.SRC_IN);
        }

        ico_select.setBackground(_drawable);
        profileLayout.addView(ico_select);

        // The check is the only badge here, and it shows only when the avatar is selected.
        ico_select.setVisibility(!isSelected ? View.INVISIBLE : View.VISIBLE);
    }



    /**
     * Refreshes the badge inside vista, which must contain the ico_avatar view built by the first
     * constructor. An online user gets a green dot. An offline user who was seen recently gets a
     * wider pill with the elapsed time. Any other user gets the ContactManager icon.
     */
    static void bindStatusIcon(View vista, Context Ctx, final User user) {

        final ImageView ico_notify_status = vista.findViewById(R.id.ico_avatar);

        // The green filter tints the gray circle. restoreStatusBadge undoes an earlier pill before
        // the size goes back to 21dp.
        if(user.isOnline()) {
            ico_notify_status.setImageResource(R.drawable.circle_gray);
            ico_notify_status.setColorFilter(ContextCompat.getColor(Ctx, android.R.color.holo_green_light));
            restoreStatusBadge(ico_notify_status);
            ico_notify_status.getLayoutParams().width = ChatUtils.dpToPx(21);
            ico_notify_status.getLayoutParams().height = ChatUtils.dpToPx(21);
        }else {
            int imagehres = ContactManager.getInstance(Ctx).getIconResource(user.email);
            int minutesonline = ChatUtils.getMinutesSince(user.getLastSeen());
            // Integer division decides the case. 90 minutes gives 1 hour and shows the pill, 1499
            // minutes still gives 24, and 1500 gives 25, which shows the plain icon. A last-seen
            // value of 0 never gets the pill.
            int hourInline = minutesonline / 60;
            String timePast = ChatUtils.formatElapsedTime(user.getLastSeen());
            // Shows the elapsed time when the user was seen within the last day
            boolean showminotesorhours = hourInline  <= 24 && user.getLastSeen() != 0;
            if(showminotesorhours) {
                ico_notify_status.getLayoutParams().width = ChatUtils.dpToPx(48);
                ico_notify_status.getLayoutParams().height = ChatUtils.dpToPx(20);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ico_notify_status.getLayoutParams();
                // The original background, end margin and left padding are saved only on the first
                // switch to the pill. Later binds therefore do not overwrite them with the pill's
                // own values.
                if (ico_notify_status.getTag(R.id.ico_avatar) == null)
                    ico_notify_status.setTag(R.id.ico_avatar, new Object[]{ico_notify_status.getBackground(), layoutParams.getMarginEnd(), ico_notify_status.getPaddingLeft()});
                // Clears the green filter that an earlier online bind may have left.
                ico_notify_status.setColorFilter(null);
                // A negative end margin of 9dp pushes the wider pill out past the avatar's end
                // edge.
                layoutParams.setMarginEnd(ChatUtils.dpToPx(-9));
                ico_notify_status.setLayoutParams(layoutParams);
                // The text drawable is 29 by 15 with font size 7, and its text is black in the
                // dark theme and white in the light one.
                ico_notify_status.setImageDrawable(
                        TextDrawable.builder().beginConfig().width(29).height(15).withBorder(0).fontSize(7).useFont(Typeface.DEFAULT_BOLD).textColor(ContextCompat.getColor(Ctx
                                , (AppSettings.getInstance(Ctx).isDarkTheme() ? android.R.color.black : android.R.color.white))).endConfig()
                                .buildRound(timePast, android.R.color.holo_green_light));
                ico_notify_status.setPadding(ChatUtils.dpToPx(5),ChatUtils.dpToPx(5),ChatUtils.dpToPx(5),ChatUtils.dpToPx(5));
                // The pill background follows the theme and takes the place of the tinted circle
                // that was saved above.
                ico_notify_status.setBackgroundResource(AppSettings.getInstance(Ctx).isDarkTheme() ? R.drawable.online_minutes : R.drawable.online_minutes_light);
            }else {
                ico_notify_status.getLayoutParams().width = ChatUtils.dpToPx(21);
                ico_notify_status.getLayoutParams().height = ChatUtils.dpToPx(21);
                ico_notify_status.setImageResource(imagehres);
                ico_notify_status.setColorFilter(null);
                // Undoes any earlier pill, so the round badge gets its saved circle background,
                // margin and padding back.
                restoreStatusBadge(ico_notify_status);
            }
        }
    }

    /**
     * Reverses the pill layout using the tag saved in bindStatusIcon: index 0 holds the
     * background, 1 the end margin and 2 the padding. A null tag means the pill was never shown,
     * and nothing changes. The tag is kept, so a later pill reuses the first saved values.
     */
    private static void restoreStatusBadge(ImageView ico) {
        Object[] saved = (Object[]) ico.getTag(R.id.ico_avatar);
        if (saved == null) return;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ico.getLayoutParams();
        lp.setMarginEnd((int) saved[1]);
        ico.setLayoutParams(lp);
        ico.setBackground((Drawable) saved[0]);
        // Only the left padding was saved. It is applied on all four sides, matching the equal
        // padding that the constructor sets.
        int p = (int) saved[2];
        ico.setPadding(p, p, p, p);
    }


    /**
     * Scans the rows in order, comparing column 0 with the enum's string form. String.valueOf
     * turns a null size into "null", which matches no row, so a null size falls through to the
     * first row, SMALL, like any size without a row.
     */
    public static String[] findSizeSpec(AvatarSize whichSize)
    {
        for (String[] a : sizeSpecs)
        {
            if (a[0].equals(String.valueOf(whichSize)))
            {
                return a;
            }
        }
        return sizeSpecs[0];
    }
}
