package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;

/** Job 36: the wand's presets, created, listed, edited, deleted, played one by one, together and from the basic library. */
public class MWandPresetTest extends WandCase {

    private MWandPreset presets() {
        MWandMain main = start(MWandMain.class, null);
        main.findViewById(R.id.imageButton5).performClick();
        choose(0);
        return (MWandPreset) follow(1000);
    }

    /** Clicks a child of the preset list (group 0 is the basic library, then one group per day). */
    private void clickChild(MWandPreset presets, int group, int child) {
        ExpandableListView list = presets.findViewById(R.id.listview);
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        idle(10);
    }

    private String presetRows() {
        return rows(new DbHelperSession(app), "SELECT savelist_name, type, totalscan, description FROM session_list");
    }

    private String elementRows() {
        return rows(new DbHelperSession(app),
                "SELECT element_id, min, sec, color, video, location, group_id FROM session_element ORDER BY savelist_id, location");
    }

    @Test
    public void createdPresetIsListedRenamedDescribedAndDeleted() {
        ready(1);
        MWandPreset presets = presets();
        presets.findViewById(R.id.imageButton5).performClick();
        MWandCreatePreset create = (MWandCreatePreset) follow(1000);
        ((EditText) create.findViewById(R.id.elementcre)).setText("Calm wand");
        ((EditText) create.findViewById(R.id.listdes)).setText("Evening calm");
        create.findViewById(R.id.select).performClick();
        choose(0);
        create.findViewById(R.id.select).performClick();
        choose(1);
        // The first entry gets light code 3 and the colour Red of the light library.
        ListView entries = create.findViewById(R.id.listview);
        row(entries, 0).findViewById(R.id.listname).performClick();
        choose(1);
        choose(2);
        row(entries, 0).findViewById(R.id.listname).performClick();
        choose(2);
        choose(0);
        choose(0);
        create.findViewById(R.id.imageButton2).performClick();
        assertEquals("Calm wand 6 0 Evening calm;", presetRows());
        assertEquals("13011 0 1 3 #FF0000 0 13;13012 0 1 1 #000000 1 13;", elementRows());

        // Back on the list (which restarts itself), under today's date; hidden by the created filter.
        presets = start(MWandPreset.class, null);
        ExpandableListView list = presets.findViewById(R.id.listview);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        presets.findViewById(R.id.createdscan).performClick();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        presets.findViewById(R.id.createdscan).performClick();

        clickChild(presets, 1, 0);
        choose(1);
        ((EditText) dialogView()).setText("Calm wand 2");
        press(DialogInterface.BUTTON_POSITIVE);
        presets = (MWandPreset) follow(100);
        clickChild(presets, 1, 0);
        choose(2);
        ((EditText) dialogView()).setText("Slow and calm");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Calm wand 2 6 0 Slow and calm;", presetRows());
        presets = (MWandPreset) follow(100);
        clickChild(presets, 1, 0);
        choose(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", presetRows());
        assertEquals("", elementRows());
    }
}
