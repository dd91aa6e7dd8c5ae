package com.nortatra.lightmandalasaurora;

import android.text.TextUtils;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Maps a row of a filtered search list back to its row in the unfiltered labels. The filter keeps
 * the order and keeps or drops equal labels together, so the nth shown row with a label is the
 * nth row with that label in the full list, even when two rows share a label.
 */
final class FilteredRow {

    private FilteredRow() {
    }

    static int indexOf(ArrayAdapter<String> adapter, int position, List<String> labels) {
        String picked = adapter.getItem(position);
        int rank = 0;
        for (int i = 0; i < position; i++) {
            if (TextUtils.equals(picked, adapter.getItem(i))) {
                rank++;
            }
        }
        for (int i = 0; i < labels.size(); i++) {
            if (TextUtils.equals(picked, labels.get(i)) && rank-- == 0) {
                return i;
            }
        }
        return -1;
    }
}
