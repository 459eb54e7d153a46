/*
 * Lays out the app's custom widgets under Robolectric and checks three behaviours.
 * ColumnGridLayoutManager's span count must follow list width, DetachingRecyclerView must drop its
 * adapter when removed from the window, and CustomCheckboxPreference must let its title wrap.
 * Lists go into a FrameLayout set as the activity's content view, and idling the main looper runs
 * the layout pass before the assertions.
 */
package com.zalnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout screen = new FrameLayout(activity);

    {
        // Attaching the frame to the activity's window makes any list added to it attached too,
        // which the detach test relies on.
        activity.setContentView(screen);
    }

    /**
     * Adds a 3-span grid list of 12 blank items at the given width and 400 pixels high, then idles
     * the looper so the list is measured and laid out.
     */
    private DetachingRecyclerView showList(int width) {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        screen.addView(list, new FrameLayout.LayoutParams(width, 400));
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void gridColumnsFollowTheListsWidth() {
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        DetachingRecyclerView list = showList(screenWidth);
        assertEquals(screenWidth, list.getWidth());
        assertEquals(3, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
        // The first list is removed so that the second one is laid out on its own.
        screen.removeAllViews();
        DetachingRecyclerView wide = showList(2 * screenWidth);
        assertEquals(2 * screenWidth, wide.getWidth());
        // At one screen width the grid keeps 3 spans; at twice the width it has 6.
        assertEquals(6, ((ColumnGridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }

    @Test
    public void listLetsGoOfItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView list = showList(300);
        // Removal detaches the list from the window, and that alone must clear the adapter.
        screen.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // Preference layouts need an AppCompat theme with the preference overlay in order to
        // inflate.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        activity.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        // Adding the preference to a screen gives it a manager, as it would have in a real
        // hierarchy.
        new PreferenceManager(activity).createPreferenceScreen(activity).addPreference(preference);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        LayoutInflater.from(activity).inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));
        TextView title = view.findViewById(android.R.id.title);
        // Forcing a single line first means the unbounded maxLines after binding can only come
        // from onBindViewHolder.
        title.setSingleLine(true);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
