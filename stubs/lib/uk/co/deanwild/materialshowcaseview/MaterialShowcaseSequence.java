/*
 * Stand-in for the materialshowcaseview library (not served): an intro of items shown one after
 * another, each after the config's delay, the next when the person dismisses one. The sequence's
 * id is remembered in the app's preferences once its last item is dismissed, and a sequence whose
 * id is remembered, or is showing on the screen already, does not start again. Only the members the
 * app calls are here.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    private static final String PREFS = "showcase_sequences";

    private final Activity activity;
    private final String id;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemShownListener listener;

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        this.listener = listener;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void start() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(id, false) || activity.findViewById(android.R.id.content).findViewWithTag(id) != null) {
            return;
        }
        show(0);
    }

    private void show(final int position) {
        if (position == items.size()) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(id, true).apply();
            return;
        }
        final MaterialShowcaseView item = items.get(position);
        item.attach(activity, id, new Runnable() {
            @Override
            public void run() {
                show(position + 1);
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                item.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onShow(item, position);
                }
            }
        }, config.getDelay());
    }
}
