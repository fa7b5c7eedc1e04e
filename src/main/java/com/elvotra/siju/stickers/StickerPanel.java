/*
 * Builds a sticker picker inside rootView from a ViewPager and a SmartTabLayout. Each tab is one
 * sticker pack read through StickerLookup, plus a 'Recent' tab at index 0. Entries at the same
 * index in the tab icon list and in the group list belong to the same tab, so both lists get their
 * 'Recent' entry inserted at position 0. The constructor fills every field before calling setUp,
 * which reads them.
 */
package com.elvotra.siju.stickers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvotra.siju.R;
import com.elvotra.siju.stickers.listeners.OnStickerClickListener;
import com.elvotra.siju.stickers.util.StickerLookup;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class StickerPanel {

  private int indicatorColor;
  private int backgroundColor;
  private int activeIconColor;
  private int inactiveIconColor;
  private AppCompatActivity activity;
  private OnStickerClickListener listener;

  private View rootView;
  private List<Integer> tabIcons;
  private List<String> packCodes;
  private Context context;

  StickerLookup lookup;

  public StickerPanel(AppCompatActivity activity,
      Context context,
      View rootView,
      int indicatorColor,
      int backgroundColor,
      int activeIconColor,
      OnStickerClickListener listener) {
    this.context = context;
    this.activity = activity;
    this.indicatorColor = indicatorColor;
    // The inactive color comes from a resource, unlike the other colors, which the caller passes
    // in.
    this.inactiveIconColor = activity.getResources().getColor(R.color.colorIcon);
    this.backgroundColor = backgroundColor;
    this.activeIconColor = activeIconColor;
    this.rootView = rootView;
    this.listener = listener;
    lookup = new StickerLookup(this.context);
    this.tabIcons = lookup.getPackIcons();
    //the 'Recent' tab icon should always be on position 0 of the list
    this.tabIcons.add(0, R.drawable.emoji_recent);

    // Pack codes are read from a different list in the same XML than the pack icons;
    // buildStickerGroups turns each code into one page.
    this.packCodes = lookup.getPackCodes();

    setUp();
  }

  /**
   * Each pack code becomes one array of stickers whose codes start with it; e.g. codes [a, b] give
   * [null, stickers of a, stickers of b].
   */
  private List<Sticker[]> buildStickerGroups() {

    List<Sticker[]> groups = new ArrayList<>();

    for (String packCode : packCodes) {
      groups.add(lookup.getStickersForPack(packCode));
    }

    //'Recent' group should always be on position 0
    groups.add(0, null);

    return groups;
  }

  private void setUp() {
    final List<Sticker[]> groups = buildStickerGroups();

    // The adapter fills page 0 from recent stickers, so the null first group is never read.
    final StickerPagerAdapter adapter = new StickerPagerAdapter(context, groups, listener);

    ViewPager pager = rootView.findViewById(R.id.sticker_viewpager);

    pager.setBackgroundColor(backgroundColor);
    pager.setAdapter(adapter);
    final SmartTabLayout layout = rootView.findViewById(R.id.sticker_tabs);
    layout.setSelectedIndicatorColors(indicatorColor);
    layout.setBackgroundColor(backgroundColor);

    final LayoutInflater inflater = LayoutInflater.from(context);
    // Each tab gets its icon from tabIcons at the tab's index, so tabIcons must have an entry for
    // every page, that is, packCodes plus one.
    layout.setCustomTabView(new SmartTabLayout.TabProvider() {
      @Override
      public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {

        ImageButton icon =
            (ImageButton) inflater.inflate(R.layout.rsc_sticker_tab_icon_view, container, false);
        // Icons are resource ids from getIdentifier, looked up by normalized name.
        icon.setImageResource(tabIcons.get(position));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return icon;
      }
    });

    layout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      /**
       * This changes the color of the icon in the SmartTabLayout
       */
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Only the first tab's icon is tinted: active while the scroll position is on page 0,
        // inactive otherwise.
        ImageView imageView = layout.getTabAt(0).findViewById(R.id.icon);

        //if this is the 'Recent' tab, then make the color different
        if (position == 0)
          imageView.setColorFilter(activeIconColor);
        else
          imageView.setColorFilter(inactiveIconColor);
      }

      @Override
      public void onPageSelected(int position) {
      }
    });

    // Connected last, after the tab provider and the page listener have been set on the layout.
    layout.setViewPager(pager);
  }
}
