/*
 * Static helpers that give a RecyclerView a grid or vertical linear layout manager together with
 * its adapter, and that convert dp to pixels.
 */
package com.velneren.chat.help;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView set-up helpers.
 */
public class RclViewHelp {

    /**
     * 网格列表，每行 span 个
     */
    public static void initRcLmGrid(Context context, RecyclerView recyclerView, int span, RecyclerView.Adapter adapter) {
        recyclerView.setLayoutManager(new GridLayoutManager(context, span));
        recyclerView.setAdapter(adapter);
    }

    /**
     * 竖直列表，无分割线
     */
    public static void initRcLmVerticalNoSpace(Context context, RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    public static int dp2px(Context context, float dp) {
        // Rounds to the nearest pixel. At density 2.75, 10dp gives 27.5, plus 0.5 is 28.0, and the
        // int cast makes it 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
