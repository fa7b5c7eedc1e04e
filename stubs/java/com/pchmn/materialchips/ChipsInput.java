// Stand-in for the MaterialChipsInput library (pchmn): a text field that collects chips, laid out as a wrapping row.
package com.pchmn.materialchips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChipsInput extends ViewGroup {

    public interface ChipsListener {
        void onChipAdded(ChipInterface chip, int newSize);

        void onChipRemoved(ChipInterface chip, int newSize);

        void onTextChanged(CharSequence text);
    }

    private final List<ChipInterface> chips = new ArrayList<>();
    private final List<ChipsListener> listeners = new ArrayList<>();
    private final EditText editText;
    private boolean showChipDetailed = true;

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setMinWidth(dp(80));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                for (ChipsListener l : new ArrayList<>(listeners)) {
                    l.onTextChanged(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(editText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /** Whether tapping a chip should show its detailed view; this stand-in removes the chip on tap. */
    public void setShowChipDetailed(boolean show) {
        showChipDetailed = show;
    }

    public void addChipsListener(ChipsListener listener) {
        listeners.add(listener);
    }

    public List<ChipInterface> getSelectedChipList() {
        return Collections.unmodifiableList(new ArrayList<>(chips));
    }

    public void addChip(ChipInterface chip) {
        chips.add(chip);
        TextView view = new TextView(getContext());
        view.setText(chip.getLabel() + "  \u00d7");
        view.setSingleLine(true);
        view.setPadding(dp(12), dp(4), dp(12), dp(4));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE0E0E0);
        bg.setCornerRadius(dp(16));
        view.setBackground(bg);
        view.setTag(chip);
        view.setOnClickListener(v -> removeChip((ChipInterface) v.getTag(), v));
        addView(view, indexOfChild(editText), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        editText.setText(null);
        for (ChipsListener l : new ArrayList<>(listeners)) {
            l.onChipAdded(chip, chips.size());
        }
    }

    private void removeChip(ChipInterface chip, View view) {
        chips.remove(chip);
        removeView(view);
        for (ChipsListener l : new ArrayList<>(listeners)) {
            l.onChipRemoved(chip, chips.size());
        }
    }

    /** A view with the chip's label and info (not attached to the layout). */
    public RelativeLayout getDetailedChipView(ChipInterface chip) {
        RelativeLayout detail = new RelativeLayout(getContext());
        TextView label = new TextView(getContext());
        label.setId(View.generateViewId());
        label.setText(chip.getLabel());
        detail.addView(label);
        TextView info = new TextView(getContext());
        info.setText(chip.getInfo());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, label.getId());
        detail.addView(info, lp);
        return detail;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int avail = maxWidth - getPaddingLeft() - getPaddingRight();
        int gap = dp(4);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, avail), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > avail) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            x += w + gap;
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int avail = r - l - getPaddingLeft() - getPaddingRight();
        int gap = dp(4);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > avail) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
