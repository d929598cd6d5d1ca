package com.obvaren.spadesrun;

import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.obvaren.sourcandy.SwipeActivity;
import com.obvaren.sourcandy.utils.StatisticalAdapter;
import com.obvaren.spadesrun.stats.PointsStatsController;
import com.obvaren.spadesrun.stats.SeriesStatsController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of both game modes on two pages: series (0) and points (1). The page to open is
 * given under {@link SwipeActivity#OPEN_PAGE}.
 */
public class ScoresActivity extends SwipeActivity {

    private static final String TAG = "ScoresActivity";

    private static final int SERIES_PAGE = 0;

    private static final int[] TITLES = new int[] {
            R.string.series, R.string.points
    };

    private static final String ROW_LABEL = "label", ROW_VALUE = "value";

    /**
     * The records each page shows, as pairs of label and key.
     */
    private static final String[][] SERIES_RECORDS = new String[][] {
            {"Games played", SeriesStatsController.GAMES_PLAYED},
            {"Games won", SeriesStatsController.GAMES_WON},
            {"Ties", SeriesStatsController.TIES}
    };

    private static final String[][] POINTS_RECORDS = new String[][] {
            {"Games played", PointsStatsController.GAMES_PLAYED},
            {"Wins", PointsStatsController.WINS},
            {"Ties", PointsStatsController.TIES}
    };

    @Override
    public int getPageCount() {
        return TITLES.length;
    }

    /**
     * Each page is the platform's list layout, holding the ListView android.R.id.list.
     */
    @Override
    public int getPage(int position) {
        return android.R.layout.list_content;
    }

    @Override
    public int getTitle(int position) {
        return TITLES[position];
    }

    /**
     * The records are read from the preferences each time a page's view is made, so they show
     * the games finished since.
     */
    @Override
    public void bindViews(int position, View fragment) {
        StatisticalAdapter stats;
        String[][] records;

        if (position == SERIES_PAGE) {
            stats = SeriesStatsController.getAdapter(this);
            records = SERIES_RECORDS;
        } else {
            stats = PointsStatsController.getAdapter(this);
            records = POINTS_RECORDS;
        }

        List<Map<String, String>> rows = new ArrayList<>();

        for (String[] record : records) {
            Map<String, String> row = new HashMap<>();
            row.put(ROW_LABEL, record[0]);
            row.put(ROW_VALUE, String.valueOf(stats.getItem(record[1])));
            rows.add(row);
        }

        ListView list = fragment.findViewById(android.R.id.list);
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {ROW_LABEL, ROW_VALUE}, new int[] {android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public boolean isIndicatorsLive() {
        return true;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
}
