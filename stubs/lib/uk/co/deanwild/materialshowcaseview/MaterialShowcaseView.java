/*
 * Stand-in for the materialshowcaseview library (not served): one item of an intro, shown as a
 * plain overlay over the whole screen in the mask colour, with the title, the text and the
 * dismiss word. The overlay does not cut out its target: the target, the shape and its padding are
 * taken and not drawn. Only the members the app calls are here.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private final TextView tvTitle, tvContent, tvDismiss;
    private boolean dismissOnTouch;
    private Runnable onDismissed;

    private MaterialShowcaseView(Activity activity) {
        super(activity);
        setBackgroundColor(0xDD000000);
        setClickable(true);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        tvTitle = text(activity, box, 20);
        tvContent = text(activity, box, 16);
        tvDismiss = text(activity, box, 16);
        tvDismiss.setPadding(pad, pad / 2, pad, pad / 2);
        tvDismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) {
                    dismiss();
                }
            }
        });
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private static TextView text(Activity activity, LinearLayout box, int sp) {
        TextView textView = new TextView(activity);
        textView.setTextSize(sp);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setVisibility(GONE);
        box.addView(textView);
        return textView;
    }

    private static void setText(TextView textView, CharSequence text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    /** Puts the overlay, still hidden, on top of the activity's content. */
    void attach(Activity activity, Object tag, Runnable onDismissed) {
        this.onDismissed = onDismissed;
        setTag(tag);
        setVisibility(GONE);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
            if (onDismissed != null) {
                onDismissed.run();
            }
        }
    }

    public static class Builder {

        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        /** Taken and not drawn: the overlay covers the whole screen. */
        public Builder setTarget(View target) {
            return this;
        }

        /** Taken and not drawn. */
        public Builder withCircleShape() {
            return this;
        }

        /** Taken and not drawn. */
        public Builder withRectangleShape() {
            return this;
        }

        /** Taken and not drawn. */
        public Builder setShapePadding(int padding) {
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            setText(view.tvTitle, text);
            return this;
        }

        public Builder setTitleTextColor(int colour) {
            view.tvTitle.setTextColor(colour);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            setText(view.tvContent, text);
            return this;
        }

        public Builder setContentTextColor(int colour) {
            view.tvContent.setTextColor(colour);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            setText(view.tvDismiss, text);
            return this;
        }

        public Builder setDismissStyle(Typeface typeface) {
            view.tvDismiss.setTypeface(typeface);
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.setBackgroundColor(colour);
            return this;
        }

        /** true: a touch anywhere dismisses; false: only the dismiss word does. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
