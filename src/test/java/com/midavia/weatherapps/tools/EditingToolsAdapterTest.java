/*
 * Fills a RecyclerView from EditingToolsAdapter and checks the three row labels in order. It then
 * taps two rows and checks that the selection callback reports their tool types in tap order.
 */
package com.midavia.weatherapps.tools;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midavia.weatherkitty.R;

import java.util.ArrayList;
import java.util.List;

import editor.ToolType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditingToolsAdapterTest {
    @Test
    public void listsTheToolsAndReportsTheTappedOne() {
        // Collects each tool passed to the callback, in call order.
        final List<ToolType> picked = new ArrayList<>();
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new EditingToolsAdapter(new EditingToolsAdapter.OnItemSelected() {
            @Override
            public void onSelect(ToolType tool) {
                picked.add(tool);
            }
        }));
        // Without measure and layout the RecyclerView creates no rows, and getChildCount would be
        // 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);

        assertEquals(3, list.getChildCount());
        String[] labels = {"Reset", "Lock", "Sticker"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], ((TextView) list.getChildAt(i).findViewById(R.id.tool_label)).getText().toString());
        }
        // Only the second and third rows are tapped, so Reset must not appear in picked.
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        assertEquals(List.of(ToolType.LOCK, ToolType.STICKER), picked);
    }
}
