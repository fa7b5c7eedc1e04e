// Stand-in for the record_view library (devlomi): callbacks of a hold-to-record gesture.
package com.devlomi.record_view;

public interface OnRecordListener {
    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
