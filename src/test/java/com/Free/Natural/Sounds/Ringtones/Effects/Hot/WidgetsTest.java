/*
 * Checks three view-layer settings: Glide's decode format, the checkbox preference's title, and
 * the column grid. Glide must report ARGB_8888, read through reflection from the module the
 * manifest declares. The custom checkbox preference must lift the stock one-line title limit when
 * it binds. The column grid must scale its asked-for column count to its width, and detach its
 * adapter when removed from the window.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void glideTakesItsDecodeFormatFromTheManifestsModule() throws Exception {
        // getDecodeFormat is reached through reflection with setAccessible, since the test cannot
        // call it directly.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(Host.context())));
    }

    @Test
    public void checkboxPreferenceShowsItsTitleOnSeveralLines() throws Exception {
        // The library's preference layout reads theme attributes, so a Material theme plus
        // PreferenceThemeOverlay must be applied before inflating it.
        ContextThemeWrapper context = new ContextThemeWrapper(Host.context(), android.R.style.Theme_Material_Light);
        context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // This baseline proves that the later maxLines greater than 1 comes from onBindViewHolder,
        // not from the layout.
        assertEquals(1, title.getMaxLines());

        // The PreferenceViewHolder constructor is opened through reflection so the inflated view
        // can be wrapped by hand.
        Constructor<PreferenceViewHolder> holder = PreferenceViewHolder.class.getDeclaredConstructor(View.class);
        holder.setAccessible(true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title");
        preference.onBindViewHolder(holder.newInstance(view));
        assertEquals("A long title", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }

    /** Lays out a DetachingRecyclerView of the width with a ColumnGridLayoutManager asked for 2 columns. */
    private static RecyclerView grid(Activity activity, int width) {
        RecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // The adapter reports zero items, so onCreateViewHolder is never called. Only layout and
        // detaching are under test.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(width, 400));
        // Idling the main looper runs the queued layout pass, which is where the column count is
        // taken from the measured width.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void gridAdaptsItsColumnsToItsWidthAndDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A view twice the reference width turns the 2 asked-for columns into 4, while half the
        // reference width keeps 2.
        int reference = LayoutUtils.getReferenceGridWidth(activity);
        RecyclerView wide = grid(activity, reference * 2);
        assertEquals(4, ((ColumnGridLayoutManager) wide.getLayoutManager()).getSpanCount());
        RecyclerView narrow = grid(activity, reference / 2);
        assertEquals(2, ((ColumnGridLayoutManager) narrow.getLayoutManager()).getSpanCount());

        ViewGroup content = (ViewGroup) wide.getParent();
        content.removeView(wide);
        // Removing the view from its parent makes the DetachingRecyclerView drop its adapter.
        assertNull(wide.getAdapter());
        // Attached again, the grid adapts the count asked for, not the one it adapted before.
        content.addView(wide);
        // Another idle is needed so the reattached grid lays out and recomputes its column count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ColumnGridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }
}
