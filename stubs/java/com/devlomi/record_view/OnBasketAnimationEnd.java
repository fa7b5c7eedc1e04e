// Stand-in for the record_view library (devlomi): called when the cancel ("basket") animation has ended.
package com.devlomi.record_view;

public interface OnBasketAnimationEnd {
    void onAnimationEnd();
}
