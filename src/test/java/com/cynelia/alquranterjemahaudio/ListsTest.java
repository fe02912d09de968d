/*
 * Exercises ColumnGridLayoutManager and DetachingRecyclerView inside a real activity under
 * Robolectric with a 720 by 1280 dp mdpi screen. A grid built with 2 columns is laid out at a
 * fixed pixel width. The tests expect 4 columns in landscape and 2 in portrait, and the landscape
 * count must hold after the view is detached and attached again. DetachingRecyclerView, made by
 * either constructor, must show children and then have no adapter once removed. The helpers add
 * each view to one FrameLayout and drain the main looper so layout runs before anything is
 * asserted.
 */
package com.cynelia.alquranterjemahaudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp-mdpi")
public class ListsTest {

    /**
     * JUnit builds a new test instance for each test, so this activity and its root are never
     * shared between tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);

    @Test
    @Config(qualifiers = "+land")
    public void landscapeGridMatchesPortraitColumnWidth() {
        // 1280 px wide against 360 px portrait columns: 4 columns
        ColumnGridLayoutManager manager = layOutGrid(1280);
        assertEquals(4, manager.getSpanCount());
        // attached again, as a reused view is, it still counts from 2 columns
        RecyclerView view = (RecyclerView) root.getChildAt(0);
        root.removeView(view);
        show(view, 1280);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void portraitGridKeepsItsColumns() {
        // as wide as in landscape, but only landscape changes the count
        assertEquals(2, layOutGrid(1280).getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenDetached() {
        // Covers both the code-only constructor and the one taking an attribute set, as inflating
        // from XML would use.
        for (RecyclerView view : new RecyclerView[] {new DetachingRecyclerView(activity),
                new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build())}) {
            view.setLayoutManager(new LinearLayoutManager(activity));
            view.setAdapter(new Items());
            show(view, ViewGroup.LayoutParams.MATCH_PARENT);
            // Confirms layout really happened, so the null adapter checked below comes from
            // detaching and not from a view that never attached.
            assertTrue(view.getChildCount() > 0);

            root.removeView(view);
            assertNull(view.getAdapter());
        }
    }

    private ColumnGridLayoutManager layOutGrid(int width) {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        view.setAdapter(new Items());
        show(view, width);
        return manager;
    }

    private void show(RecyclerView view, int width) {
        // The root becomes content only on the first call; later calls add to the already attached
        // root, which the reattach step in the landscape test relies on.
        if (root.getParent() == null) activity.setContentView(root);
        root.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Draining the main looper lets the pending measure and layout pass run before the caller
        // checks span count or children.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            // A fixed nonzero count, so the view creates children once it is laid out.
            return 10;
        }
    }
}
