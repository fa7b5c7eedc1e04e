/*
 * Shows a swipeable four-slide introduction, with each slide built from one row of a static string
 * table. onCreate stores the launch intent's action in a static field, puts a table into
 * SlideFragment.slides, and only then attaches the pager adapter, whose page count and fragments
 * read that table. Each SlideFragment draws its row and a row of page dots, and its Next button
 * moves the shared static pager forward. On the last slide, a first-time launch runs a background
 * setup task and then opens SubscriptionActivity; any other launch just finishes.
 */
package com.elvotra.siju;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.content.VersionChangesSimulator;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class IntroActivity extends MainActivity {

    /**
     * These are static so that SlideFragment, a static nested class with no reference to this
     * activity, can reach the pager and the launch action; both are set in onCreate.
     */
    private static ViewPager pager;
    private static String action;

    /**
     * Each row is one slide. Column 0 is the position as text, 1 the subtitle string id, 2 the
     * body text id, 3 the background color, 4 the image drawable id, 5 the current page's dot
     * color and 6 the other dots' color. Ids and colors are kept as decimal strings and parsed
     * back with Integer.valueOf, and row order follows pager positions 0 to 3.
     */
    public static final String slides[][] = {{"0", String.valueOf(R.string.subtitle_slider_0), String.valueOf(R.string.text_slider_0), String.valueOf(ThemeColors.accentUpper),
            String.valueOf(R.drawable.tips_correo), String.valueOf(ThemeColors.sky80), String.valueOf(ThemeColors.oceanBlue)},
            {"1", String.valueOf(R.string.subtitle_slider_1), String.valueOf(R.string.text_slider_1), String.valueOf(ThemeColors.amethyst),
                    String.valueOf(R.drawable.tips_escribe), String.valueOf(ThemeColors.lavender), String.valueOf(ThemeColors.plum)},
            {"2", String.valueOf(R.string.subtitle_slider_2), String.valueOf(R.string.text_slider_2), String.valueOf(ThemeColors.rose),
                    String.valueOf(R.drawable.tips_instantaneo), String.valueOf(ThemeColors.pinkRose), String.valueOf(ThemeColors.wine)},
            {"3", String.valueOf(R.string.subtitle_slider_3), String.valueOf(R.string.text_slider_3), String.valueOf(ThemeColors.magenta),
                    String.valueOf(R.drawable.tips_comprimir), String.valueOf(ThemeColors.orchidBright), String.valueOf(ThemeColors.grape)}};

    /**
     * Uses the same column layout as slides; onCreate picks one of the two tables from the nauta
     * extra, and its length also sizes each slide's dot row.
     */
    public static final String nautaSlides[][] = {{"0", String.valueOf(R.string.subtitle_slider_0), String.valueOf(R.string.text_slider_0), String.valueOf(ThemeColors.accentUpper),
            String.valueOf(R.drawable.tips_correo), String.valueOf(ThemeColors.sky80), String.valueOf(ThemeColors.oceanBlue)},
            {"1", String.valueOf(R.string.subtitle_slider_1), String.valueOf(R.string.text_slider_1), String.valueOf(ThemeColors.amethyst),
                    String.valueOf(R.drawable.tips_escribe), String.valueOf(ThemeColors.lavender), String.valueOf(ThemeColors.plum)},
            {"2", String.valueOf(R.string.subtitle_slider_2), String.valueOf(R.string.text_slider_2), String.valueOf(ThemeColors.rose),
                    String.valueOf(R.drawable.tips_instantaneo), String.valueOf(ThemeColors.pinkRose), String.valueOf(ThemeColors.wine)},
            {"3", String.valueOf(R.string.subtitle_slider_3), String.valueOf(R.string.text_slider_3), String.valueOf(ThemeColors.magenta),
                    String.valueOf(R.drawable.tips_comprimir), String.valueOf(ThemeColors.orchidBright), String.valueOf(ThemeColors.grape)}};

    /**
     * Sends the launcher's INSTALL_SHORTCUT broadcast, asking for a home-screen shortcut that
     * starts SplashActivity with ACTION_MAIN.
     */
    private void createShortcut() {
        Intent shortcutIntent = new Intent(getApplicationContext(), SplashActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getText(R.string.app_name));
        Intent.ShortcutIconResource iconResource;
        // Compares two fixed literals, which differ, so the plain ic_launcher icon is the one
        // used.
        if ("com.elvotra.siju".equals("com.elvotra.siju.nauta"))
            iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher_nauta);
        else
            iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // Asks the launcher not to add a second shortcut with the same name.
        addIntent.putExtra("duplicate", false);
        getApplicationContext().sendBroadcast(addIntent);
    }

    /**
     * setStatusBarColor exists only from Lollipop, and it takes effect only with
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set; with the fullscreen layout flags in onCreate, slides
     * show behind a see-through status bar.
     */
    private void makeStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // The stored action decides both the shortcut below and, on the last slide, whether setup
        // runs or the screen simply closes.
        action = getIntent().getAction();

        Boolean isNautaAcc = getIntent().getBooleanExtra(PrefKeys.isNauta(), false);

        if (action.equals(actionFirstTime()))
            createShortcut();

        // This must run before the adapter is attached, because getCount and every fragment's
        // onCreateView read SlideFragment.slides.
        SlideFragment.slides = isNautaAcc ? slides : nautaSlides;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        SlidePagerAdapter slidePagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.container);
        pager.setAdapter(slidePagerAdapter);

        makeStatusBarTransparent();
    }


    public static class SlideFragment extends Fragment {

        public static String[][] slides;

        /**
         * The position goes into the fragment arguments under an empty-string key, and
         * onCreateView reads it back with the same key, so it survives fragment recreation.
         */
        public static SlideFragment newInstance(int sectionNumber) {
            SlideFragment fragment = new SlideFragment();
            Bundle args = new Bundle();
            args.putInt("", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final int position = getArguments().getInt("");
            View v = inflater.inflate(R.layout.intro_slide, container, false);
            RelativeLayout background = v.findViewById(R.id.background);

            ImageView image = v.findViewById(R.id.image);
            TextView subtitle = v.findViewById(R.id.txt_subtitle);
            TextView text = v.findViewById(R.id.txt_text);
            LinearLayout layoutDots = v.findViewById(R.id.layoutDots);
            layoutDots.setVisibility(View.VISIBLE);
            Button next = v.findViewById(R.id.btn_next);
            next.setText(R.string.NEXT);

            subtitle.setVisibility(View.VISIBLE);


            // The literals differ, so the dot count comes from nautaSlides, which is four.
            TextView[] dots = new TextView[("com.elvotra.siju".equals("com.elvotra.siju.nauta")) ? IntroActivity.slides.length : IntroActivity.nautaSlides.length];

            CalligraphyUtils.applyFontToTextView(getContext(), next, "fonts/MyriadPro-BoldSemiCn.otf");
            CalligraphyUtils.applyFontToTextView(getContext(), subtitle, "fonts/MyriadPro-BoldSemiCn.otf");

            layoutDots.removeAllViews();
            for (int i = 0; i < dots.length; i++) {
                dots[i] = new TextView(getActivity());
                dots[i].setText(Html.fromHtml("&#8226;"));
                dots[i].setTextSize(35);
                // Every dot first gets column 6, then the dot at this position is recolored with
                // column 5; on page 1, for example, dots 0, 2 and 3 use plum and dot 1 uses
                // lavender.
                dots[i].setTextColor(Integer.valueOf(slides[position][6]));
                layoutDots.addView(dots[i]);
            }

            dots[position].setTextColor(Integer.valueOf(slides[position][5]));

            // Finds the row whose column 0 equals this position; if no row matches, the views keep
            // their layout defaults and Next gets no click listener.
            for (String[] slide : slides) {
                if (slide[0].equals(String.valueOf(position))) {
                    image.setImageResource(Integer.valueOf(slide[4]));
                    background.setBackgroundColor(Integer.valueOf(slide[3]));
                    // An empty subtitle column yields blank text rather than reaching
                    // Integer.valueOf, which would throw on an empty string.
                    subtitle.setText(slide[1].isEmpty() ? "" : getText(Integer.valueOf(slide[1])));
                    text.setText(getText(Integer.valueOf(slide[2])));
                    next.setOnClickListener(v1 -> onNextClicked(position, v1));
                    break;
                }
            }
            return v;
        }


        /**
         * Every page before the last index, slides.length - 1 (3 here), moves the pager forward
         * one; the last page either runs first-use setup or closes the activity.
         */
        private void onNextClicked(int position, View v) {
            if (position != slides.length - 1)
                pager.setCurrentItem(position + 1);
            else {
                if (action.equals(actionFirstTime()))
                    new FinishSetupTask().execute();
                else
                    getActivity().finish();
            }

        }

        /**
         * onPreExecute runs on the UI thread and shows a non-cancelable indeterminate progress
         * dialog, doInBackground runs doSetup off that thread, and onPostExecute returns to the UI
         * thread to close the dialog and move on.
         */
        private class FinishSetupTask extends AsyncTask<Void, Void, Boolean> {
            MaterialDialog tsk;
            FragmentActivity activity;

            @Override
            protected void onPreExecute() {
                // Captures the activity on the UI thread so that doSetup can use it from the
                // background thread without calling getActivity there.
                activity = getActivity();
                tsk = new MaterialDialog.Builder(activity)
                        .content("Preparando para el primer uso...")
                        .progress(true, 5)
                        .cancelable(false)
                        .show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                return doSetup();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                onSetupFinished(aBoolean);
            }

            protected Boolean doSetup() {

                MessagingController msgo = MessagingController.getInstance(activity, AppSettings.getInstance(activity));
                long messageCant = msgo.countPending();
                // Nauta accounts import Nauta contacts and start the version-change simulation,
                // while all other accounts import Gmail contacts.
                if (AppSettings.getInstance(activity).isNautaAccount()) {
                    Log.d("messageCant", messageCant + "");
                    ContactManager.importNautaContacts(activity, true);
                    VersionChangesSimulator simulator = VersionChangesSimulator.getInstance(activity);
                    simulator.startSimulation();
                } else
                    ContactManager.importGmailContacts(activity);

                return null;
            }

            protected void onSetupFinished(Boolean aBoolean) {

                // If the fragment has been detached by the time setup ends, this returns without
                // dismissing the dialog or opening the next screen.
                if (getActivity() == null)
                    return;

                if (tsk != null && tsk.isShowing())
                    tsk.dismiss();

                // Opens SubscriptionActivity and then finishes the intro, so pressing Back does
                // not come back to the slides.
                Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                startActivity(intent);

                getActivity().finish();
            }
        }
    }

    /**
     * Builds a new SlideFragment for each requested position; the fragment manager keeps and
     * reuses the ones it has already created.
     */
    public class SlidePagerAdapter extends FragmentPagerAdapter {


        SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return SlideFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // The count follows whichever table onCreate chose, four pages here; it must match the
            // row count, because fragments index rows by position.
            return (SlideFragment.slides).length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns no page titles, since the slides show their own subtitles.
            return "";
        }
    }

}
