/*
 * Shows a checklist of named frequencies received through the launching Intent and lets the user
 * tick entries. It then returns the chosen names and frequencies to MWandFrequencySync. Ticking
 * and unticking go through one listener in ListAdapter, which keeps the Product flags and the two
 * parallel lists checklist and elements in step. allcheckstat is shared between the select-all
 * button and that listener to mute per-item toasts during bulk changes. The ListView is sized to
 * the measured height of every row, so all rows exist as child views at once.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class MWandChecklist extends Activity {

    private ListView lvMain;
    private CheckBox checkbox;

    private ListAdapter boxAdapter;

    /**
     * One Product per incoming element, at the same index as in elementname and elementfreq; the
     * adapter holds this same list, so flag changes made there are seen here.
     */
    private ArrayList<Product> products = new ArrayList<>();

    /**
     * Select-all toggle: 0 means the next press checks every row, 1 means it unchecks every row.
     */
    private int allbtn = 0;
    /**
     * Read from the "back" extra, defaulting to 0; the confirm button consults it when building
     * its Intent.
     */
    private int checkback = 0;
    /**
     * Set to 1 only while select-all is changing boxes, so the checkbox listener skips its toast
     * for each row.
     */
    private int allcheckstat = 0;
    private String listname;
    /**
     * Frequencies of ticked rows; index k here and index k in checklist describe the same row, in
     * the order the rows were ticked.
     */
    private ArrayList <String> elements = new ArrayList<>();
    private ArrayList <String> checklist = new ArrayList<>();
    /**
     * The "o" arrays are never read here, only passed back unchanged to MWandFrequencySync on
     * every exit path.
     */
    private String[] elementnameo;
    private String[] elementfreqo;
    /**
     * Define the rows; elementfreq must be at least as long as elementname, since the row loop
     * indexes both by elementname's length.
     */
    private String[] elementname;
    private String[] elementfreq;
    private int lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                .build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences shared = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Language index stored under "setting"; the default 0 selects English, and values outside
        // 0 to 6 leave the new Configuration's locale untouched.
        lang = shared.getInt("language", 0);

        Configuration config = new Configuration();
        if(lang == 0) {
            config.locale = Locale.ENGLISH;
        }else if(lang == 1) {
            config.locale = new Locale("zh", "TW");
        }else if(lang == 2) {
            config.locale = Locale.JAPANESE;
        }else if(lang == 3) {
            config.locale = new Locale("ru","RU");
        }else if(lang == 4) {
            config.locale = new Locale("hu", "HU");
        }else if(lang == 5) {
            config.locale = new Locale("vi", "VN");
        }else if(lang == 6) {
            config.locale = Locale.CHINESE;
        }
        // Applied before setContentView so the layout and later getString calls resolve in the
        // chosen language.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_presetchecklist);

        Intent i = getIntent();
        checkback = i.getIntExtra("back", 0);
        listname = i.getStringExtra("listname");
        elementnameo = i.getStringArrayExtra("elementnameo");
        elementfreqo = i.getStringArrayExtra("elementfreqo");
        elementname = i.getStringArrayExtra("elementname");
        elementfreq = i.getStringArrayExtra("elementfreq");

        TextView heading = (TextView)findViewById(R.id.heading);
        heading.setText(listname);

        for(int j = 0; j < elementname.length; j++) {
            products.add(new Product(elementname[j], elementfreq[j], false));
        }

        boxAdapter = new ListAdapter(this, products);
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);

        // Worked example: padding 8, three rows measuring 40 each and divider height 2 give 8 + 3
        // × (40 + 7) = 149, plus 2 × 2 for dividers, so the height is 153.
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        for(int j2=0; j2<boxAdapter.getCount(); j2++) {
// Get total height of all items.
            View listItem = boxAdapter.getView(j2, null, lvMain);
            // Row roots that are ViewGroups get wrap-content params so the unspecified measure
            // below reports their natural size.
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0 in both directions, letting
            // the row take whatever size its content needs.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight()+7;
        }

// Get total height of all item dividers.
        int totalDividersHeight = lvMain.getDividerHeight() *
                (lvMain.getCount() - 1);

// Set list height.
        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        params.height = totalHeight + totalDividersHeight;
        lvMain.requestLayout();

        Button allSel = (Button)findViewById(R.id.selectall);
        allSel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Held at 1 across both loops and reset at the end, so the listener adds or
                // removes entries silently.
                allcheckstat = 1;
                if (allbtn == 0) {
                    int getCount = lvMain.getAdapter().getCount();

                    for (int a = 0; a < getCount; a++) {
                        // setChecked on each visible child fires the adapter's listener only when
                        // the state actually changes, so rows already in the target state are not
                        // added to or removed from the lists a second time.
                        LinearLayout layout = (LinearLayout) lvMain.getChildAt(a);
                        CheckBox c = (CheckBox) layout.findViewById(R.id.chktoscan);
                        c.setChecked(true);
                    }
                    allbtn = 1;
                } else {
                    int getCount = lvMain.getAdapter().getCount();

                    for (int a = 0; a < getCount; a++) {
                        LinearLayout layout = (LinearLayout) lvMain.getChildAt(a);
                        CheckBox c = (CheckBox) layout.findViewById(R.id.chktoscan);
                        c.setChecked(false);
                    }
                    allbtn = 0;
                }
                allcheckstat = 0;
            }
        });

        ImageButton cancel = (ImageButton)findViewById(R.id.imageButton1);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel returns only the original arrays, carrying no selection.
                Intent intent= new Intent(MWandChecklist.this, MWandFrequencySync.class);
                intent.putExtra("returnval", 1);
                intent.putExtra("elementnameo", elementnameo);
                intent.putExtra("elementfreqo", elementfreqo);
                startActivity(intent);
                finish();
            }
        });

        ImageButton back = (ImageButton)findViewById(R.id.imageButton2);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                // An empty selection never leaves the screen; the user gets a prompt toast
                // instead.
                if (checklist.size() != 0) {
                    intent = null;
                    if(checkback == 0) {
                        intent = new Intent(MWandChecklist.this, MWandFrequencySync.class);
                    }
                    intent.putExtra("returnval", 1);
                    intent.putExtra("elementnameo", elementnameo);
                    intent.putExtra("elementfreqo", elementfreqo);
                    // toArray fills the sized arrays in tick order, so name k and frequency k
                    // still belong together on the receiving side.
                    String[] namearr = new String[checklist.size()];
                    namearr = checklist.toArray(namearr);
                    intent.putExtra("elementname", namearr);
                    String[] freqarr = new String[elements.size()];
                    freqarr = elements.toArray(freqarr);
                    intent.putExtra("elementfreq", freqarr);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Hardware Back behaves like the cancel button and returns no selection.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent= new Intent(MWandChecklist.this, MWandFrequencySync.class);
            intent.putExtra("returnval", 1);
            intent.putExtra("elementnameo", elementnameo);
            intent.putExtra("elementfreqo", elementfreqo);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adapter over the activity's products list; each row shows one Product and routes its
     * checkbox to the shared listener.
     */
    private class ListAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<Product> objects;

        ListAdapter(Context context, ArrayList<Product> products) {
            ctx = context;
            objects = products;
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A recycled row is reused as is; only its text, tag and checked state are
                // rewritten below.
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }

            Product p = getProduct(position);

            TextView sname = (TextView)view.findViewById(R.id.listname);
            // A row reads, for example, "name 7.83 Hz" when freq is "7.83".
            sname.setText(p.name + " " + p.freq + " Hz");
            sname.setTextColor(Color.parseColor("#c8af7b"));

            // The checkbox field is overwritten on each call, so it always refers to the most
            // recently bound row.
            checkbox = (CheckBox) view.findViewById(R.id.chktoscan);
            checkbox.setOnCheckedChangeListener(myCheckChangList);
            // The position tag is the only link from a checkbox back to its Product inside the
            // listener.
            checkbox.setTag(position);
            checkbox.setChecked(p.box);
            return view;
        }

        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        /**
         * Collects the products whose box flag is set, in list order.
         */
        ArrayList<Product> getBox() {
            ArrayList<Product> box = new ArrayList<>();
            for (Product p : objects) {
                if (p.box)
                    box.add(p);
            }
            return box;
        }

        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The model flag is updated first, so getView restores the same state when the row
                // is rebound.
                getProduct((Integer) buttonView.getTag()).box = isChecked;
                if (isChecked == true) {
                    Product p = getProduct((Integer) buttonView.getTag());
                    // Appending to both lists together keeps their indices aligned.
                    checklist.add(p.name);
                    elements.add(p.freq);
                    if(allcheckstat == 0) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.add) + p.name, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Product p = getProduct((Integer) buttonView.getTag());
                    if(allcheckstat == 0) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.remove) + p.name, Toast.LENGTH_SHORT).show();
                    }
                    // The first index holding both this name and this frequency is taken out of
                    // both lists.
                    for (int k = 0; k < checklist.size(); k++) {
                        if (TextUtils.equals(checklist.get(k), p.name)
                                && TextUtils.equals(elements.get(k), p.freq)) {
                            checklist.remove(k);
                            elements.remove(k);
                            break;
                        }
                    }
                }
            }
        };
    }

    /**
     * One checklist row: display name, frequency text and whether it is ticked.
     */
    private class Product {
        String name;
        String freq;
        boolean box;

        Product(String pname, String pfreq, boolean pbox) {
            name = pname;
            freq = pfreq;
            box = pbox;
        }
    }
}
