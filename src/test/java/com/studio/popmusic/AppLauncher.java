/*
 * Drives one app start from end to end. A fresh AppHost launches SplashActivity, waits until
 * MainActivity is current and its track_list has rows, runs 100 ms more of looper time, then
 * prints every screen that came up. Printing walks each visible view tree depth-first: a ViewPager
 * lists its page titles, a RecyclerView prints one numbered line per adapter item, and any other
 * text view with text prints that text.
 */
package com.studio.popmusic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.studio.popmusic.UI.MainActivity;
import com.studio.popmusic.UI.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, under Robolectric, against the stand-in backend (start it
 * first, see README), and prints what each screen reached shows. Not a test: run it with
 * mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        AppHost host = new AppHost();
        List<Activity> screens = new ArrayList<>();
        // Every launched activity, SplashActivity included, is collected in order and printed at
        // the end.
        host.onScreen = screens::add;
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // until throws an AssertionError after 10 s of wall time if the main list never fills.
        host.until(() -> host.current instanceof MainActivity && rows(host) > 0);
        host.run(100);
        screens.forEach(AppLauncher::print);
    }

    private static int rows(AppHost host) {
        RecyclerView list = host.current.findViewById(R.id.track_list);
        // A missing list or adapter counts as zero rows, so the wait keeps polling instead of
        // failing.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden or fully clipped views are skipped along with their whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            List<CharSequence> tabs = new ArrayList<>();
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                tabs.add(pager.getAdapter().getPageTitle(i));
            }
            System.out.println("tabs: " + tabs);
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Each row is built fresh from the adapter for its position, so items scrolled off
                // screen are printed too.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                // Example: the second row with the texts A and B prints as "  2. A | B".
                System.out.println("  " + (i + 1) + ". " + String.join(" | ", texts(holder.itemView, new ArrayList<>())));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Only groups that are not lists recurse, so a list's children are not printed a
            // second time.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static List<String> texts(View view, List<String> texts) {
        // Unlike print, this checks only the view's own visibility, not whether the view is on
        // screen.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
