/*
 * Lists the saved entries of the current session as checkbox rows, lets the user tick some, and
 * then either deletes the ticked entries after a confirmation dialog or sends their ids to the
 * report screen. onCreate applies the stored language, loads the session's rows into Product
 * objects and stretches the list to its full content height. The adapter's checkbox listener keeps
 * savelistid in step with the ticks, and the delete and share buttons read that list. While
 * select-all runs, allstat silences the per-row toasts, and allpress records whether the next
 * press ticks or clears the rows.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.StrictMode;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainHistoryReportSelection extends Activity {
	/**
	 * Index read from the "setting" preference "language"; values 0 to 6 each pick a locale, and
	 * any other value leaves the new Configuration's locale unset.
	 */
	private int lang;

	private Dialog dialog;
	private int session_id;
	private SQLiteDatabase mDb;
	private DbHelperSession sHelper;
	private ListAdapter boxAdapter;
	private Cursor mCursor;
	private String[] toshare;
	private ListView lvMain;
	private AlertDialog alert;
	/**
	 * One entry per loaded row; the adapter holds this same list, so checkbox changes write
	 * straight into these objects.
	 */
	private ArrayList<Product> products = new ArrayList<Product>();
	/**
	 * listid values of the ticked rows, in the order they were ticked; a row's toast number is its
	 * index here plus one.
	 */
	private ArrayList<String> savelistid = new ArrayList<String>();
	/**
	 * 0 means the next select-all press ticks the rows, 1 means it clears them.
	 */
	private int allpress = 0;
	/**
	 * Set to 1 only while select-all loops over the rows, so the checkbox listener skips its
	 * toasts.
	 */
	private int allstat = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings;
		// Lifts StrictMode checks on this thread, so the database reads and deletes below can run
		// on the UI thread without policy violations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		settings = getApplicationContext().getSharedPreferences("setting",
				Activity.MODE_PRIVATE);
		// Get last save language
		lang = settings.getInt("language", 0);
		Configuration config = new Configuration();
		if (lang == 0) {
			config.locale = Locale.ENGLISH;
		} else if (lang == 1) {
			config.locale = new Locale("zh", "TW");
		} else if (lang == 2) {
			config.locale = Locale.JAPANESE;
		} else if (lang == 3) {
			config.locale = new Locale("ru", "RU");
		} else if (lang == 4) {
			config.locale = new Locale("hu", "HU");
		} else if (lang == 5) {
			config.locale = new Locale("vi", "VN");
		} else if (lang == 6) {
			config.locale = Locale.CHINESE;
		}
		// Applied before setContentView so that the layout and the strings below resolve in the
		// chosen language.
		getResources().updateConfiguration(config, null);

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		setContentView(R.layout.activity_sessionhistoryshare);

		SharedPreferences checkpref = getApplicationContext()
				.getSharedPreferences("session", Activity.MODE_PRIVATE);
		// Falls back to 0 when no session id has been stored.
		session_id = checkpref.getInt("session_id", 0);
		sHelper = new DbHelperSession(this);

		mDb = sHelper.getWritableDatabase();

		try {
			// The row loop relies on column positions: column 0 becomes the item id, column 2 the
			// name and column 7 a dd-MM-yyyy date, and rows whose column 6 reads "1" are left out.
			mCursor = mDb
					.rawQuery(
							"SELECT * FROM session_list WHERE session_id LIKE '"
									+ session_id + "'", null);
			mCursor.moveToFirst();
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					do {
						if (!mCursor.getString(6).equals("1")) {
							// Builds labels of the form "Name (dd-MM-yyyy)"; if the date does not
							// parse, checkdate returns null and the label shows "(null)".
							String name = mCursor.getString(2) + " ("
									+ checkdate(mCursor.getString(7)) + ")";
							String id = mCursor.getString(0);
							products.add(new Product(name, id, false));
						}
					} while (mCursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
		} finally {
			// Both are closed once loading ends; deletefun later opens its own helper and database
			// for each delete.
			mCursor.close();
			mDb.close();
		}
		boxAdapter = new ListAdapter(this, products);
		lvMain = (ListView) findViewById(R.id.listview);
		lvMain.setAdapter(boxAdapter);

		// Sums padding, each row measured with unspecified bounds, and the dividers, so the list
		// is as tall as all its rows. Example: three 60px rows, a 2px divider and no padding give
		// 180 + 2 × 2 = 184.
		int totalHeight = 0;
		totalHeight += lvMain.getPaddingTop() + lvMain.getPaddingBottom();
		for (int i = 0; i < boxAdapter.getCount(); i++) {
			View listItem = boxAdapter.getView(i, null, lvMain);
			if (listItem instanceof ViewGroup) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			listItem.measure(0, 0); // pre-measure
			totalHeight += listItem.getMeasuredHeight();
		}

		// Get total height of all items considering dividers
		totalHeight += lvMain.getDividerHeight() * (lvMain.getCount() - 1);

		// Set the height
		ViewGroup.LayoutParams params = lvMain.getLayoutParams();
		params.height = totalHeight;
		lvMain.getLayoutParams().height = params.height;
		lvMain.requestLayout();

		Button selectall = (Button) findViewById(R.id.selectall);
		selectall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Raised before the loop so that the listener calls fired by setChecked stay
				// silent; it drops back to 0 at the end of the click.
				allstat = 1;
				if (allpress == 0) {
					int count = lvMain.getAdapter().getCount();
					for (int i = 0; i < count; i++) {

						// Works on the list's child views by position; each setChecked call fires
						// the adapter listener, which updates Product.box and savelistid.
						LinearLayout linearLayout = (LinearLayout) lvMain
								.getChildAt(i);
						CheckBox checkBox = (CheckBox) linearLayout
								.findViewById(R.id.chktoscan);
						checkBox.setChecked(true);

					}
					allpress = 1;
				} else {
					int count = lvMain.getAdapter().getCount();
					for (int i = 0; i < count; i++) {
						LinearLayout linearLayout = (LinearLayout) lvMain
								.getChildAt(i);
						CheckBox checkBox = (CheckBox) linearLayout
								.findViewById(R.id.chktoscan);
						checkBox.setChecked(false);
					}
					allpress = 0;
				}
				allstat = 0;
			}
		});

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setTitle(getResources().getString(R.string.historydelete));
		alertDialogBuilder.setMessage(
				getResources().getString(R.string.confirmtodelete))
				.setPositiveButton(
						getResources().getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								
								// Removes every ticked id from both tables, one deletefun call per
								// id, before going back to the history screen.
								for (int i = 0; i < savelistid.size(); i++) {
									deletefun(savelistid.get(i));
								}
								// Finishes this screen and opens MainHistory with the slide-up
								// animation, the same exit the back button and back key use.
								finish();
								Intent main = new Intent(
										MainHistoryReportSelection.this,
										MainHistory.class);
								overridePendingTransition(R.anim.slide_up_info,
										R.anim.no_change);
								startActivity(main);
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		// Create alert dialog box
		alert = alertDialogBuilder.create();
		
		ImageButton back = (ImageButton) findViewById(R.id.imageButton1);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent main = new Intent(MainHistoryReportSelection.this,
						MainHistory.class);
				overridePendingTransition(R.anim.slide_up_info,
						R.anim.no_change);
				startActivity(main);
			}
		});
		
		ImageButton delete = (ImageButton) findViewById(R.id.imageButton3);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing ticked, a toast appears in place of the confirmation dialog.
				if (savelistid.size() == 0) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.plzselectitem),
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				} else {
					alert.show();
				}
			}
		});
		ImageButton share = (ImageButton) findViewById(R.id.imageButton4);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (savelistid.size() == 0) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.plzselectitem),
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				} else {
					// Copies the ids in tick order into the "toshare" extra for MainHistoryReport;
					// unlike delete, this screen stays open underneath.
					toshare = savelistid.toArray(new String[savelistid.size()]);
					Intent main = new Intent(MainHistoryReportSelection.this,
							MainHistoryReport.class);
					overridePendingTransition(R.anim.slide_up_info,
							R.anim.no_change);

					main.putExtra("toshare", toshare);
					startActivity(main);
				}

			}
		});
	}

	/**
	 * Parses the text as dd-MM-yyyy and formats it back with the same pattern, so a one-digit day
	 * or month comes back zero-padded. Unparseable text logs the stack trace and yields null.
	 */
	private String checkdate(String date) {

		String inputPattern = "dd-MM-yyyy";
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
		Date date1 = null;
		String str = null;

		try {
			date1 = inputFormat.parse(date);
			SimpleDateFormat fmtOut = new SimpleDateFormat("dd-MM-yyyy");
			str = fmtOut.format(date1);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return str;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes this screen and opens MainHistory, and the event is still passed
		// on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			Intent main = new Intent(MainHistoryReportSelection.this,
					MainHistory.class);
			overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
			startActivity(main);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adapts the shared products list to row_checkbox rows. A single checked-change listener
	 * serves every row and finds its Product through the position stored in the checkbox tag.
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

		// кол-во элементов
		public int getCount() {
			return objects.size();
		}

		// элемент по позиции
		public Object getItem(int position) {
			return objects.get(position);
		}

		// id по позиции
		public long getItemId(int position) {
			// Row ids are simply the positions.
			return position;
		}

		// пункт списка
		public View getView(int position, View convertView, ViewGroup parent) {
			// используем созданные, но не используемые view
			View view = convertView;
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (view == null) {
				view = lInflater.inflate(R.layout.row_checkbox, parent, false);
			}

			Product p = getProduct(position);

			// заполняем View в пункте списка наименованием
			((TextView) view.findViewById(R.id.listname)).setText(p.name);

			// чекбокс пункта
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.chktoscan);
			// The listener is attached and the tag set before setChecked, so a state change made
			// here goes to the Product at this position.
			checkbox.setVisibility(View.VISIBLE);
			// присваиваем чекбоксу обработчик
			checkbox.setOnCheckedChangeListener(myCheckChangList);
			// пишем позицию
			checkbox.setTag(position);
			// заполняем данными из товаров: в корзине или нет
			checkbox.setChecked(p.box);
			return view;
		}

		// товар по позиции
		Product getProduct(int position) {
			return ((Product) getItem(position));
		}

		// содержимое корзины
		ArrayList<Product> getBox() {
			// Returns the ticked products, in list order, as a new list.
			ArrayList<Product> box = new ArrayList<Product>();
			for (Product p : objects) {
				// если в корзине
				if (p.box)
					box.add(p);
			}
			return box;
		}

		// обработчик для чекбоксов
		CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// меняем данные товара (в корзине или нет)
				getProduct((Integer) buttonView.getTag()).box = isChecked;
				// On tick, the id is appended and the toast shows its 1-based place, e.g. the
				// third tick reads "... 3".
				if (isChecked) {
					Product p = getProduct((Integer) buttonView.getTag());
					savelistid.add(p.listid);
					int id = savelistid.indexOf(p.listid);
					id = id + 1;

					if (allstat == 0) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.add) + p.name
										+ " " + String.valueOf(id),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Product p = getProduct((Integer) buttonView.getTag());
					// On untick, the place is computed before removal, and remove(Object) drops
					// the first matching id.
					int id = savelistid.indexOf(p.listid);
					id = id + 1;
					if (allstat == 0) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.remove)
										+ p.name + " " + String.valueOf(id),
								Toast.LENGTH_SHORT).show();
					}

					savelistid.remove(p.listid);
				}
			}
		};
	}

	/**
	 * One list row: its label, its ticked state, and the id that is collected for delete and
	 * share.
	 */
	private class Product {
		String name;
		boolean box;
		String listid;

		Product(String pname, String pid, boolean pbox) {
			name = pname;
			// listid is the value collected in savelistid.
			listid = pid;
			box = pbox;
		}
	}

	/**
	 * Opens a fresh helper and writable database for each call and deletes the rows whose
	 * savelist_id equals delid from both session_list and session_element. A SQLiteException shows
	 * a toast, and the database is closed either way.
	 */
	private void deletefun(String delid) {
		sHelper = new DbHelperSession(this);
		mDb = sHelper.getWritableDatabase();
		try {
			mDb.delete("session_list", "savelist_id=?", new String[] { delid });
			mDb.delete("session_element", "savelist_id=?", new String[] { delid });
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), "Fail to select data",
					Toast.LENGTH_SHORT).show();
		}
		mDb.close();
	}
}
