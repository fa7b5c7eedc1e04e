// Stand-in for the BadgeView library (qstumn): a count badge drawn over a target view.
package q.rorbin.badgeview;

import android.view.View;

/**
 * Declares only a few of the methods of the library's Badge interface.
 */
public interface Badge {

    interface OnDragStateChangedListener {
        void onDragStateChanged(int dragState, Badge badge, View targetView);
    }

    Badge setBadgeNumber(int number);

    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge bindTarget(View targetView);

    Badge setOnDragStateChangedListener(OnDragStateChangedListener listener);

    void hide(boolean animate);
}
