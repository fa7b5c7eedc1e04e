// Stand-in for the record_view library (devlomi): a tap on the record button while it is not listening for a hold.
package com.devlomi.record_view;

import android.view.View;

public interface OnRecordClickListener {
    void onClick(View v);
}
