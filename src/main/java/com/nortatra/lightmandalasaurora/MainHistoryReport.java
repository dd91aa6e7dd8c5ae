/*
 * Builds an HTML session report for the current client and hands it to an email share chooser,
 * doing all of its work inside onCreate and then finishing. onCreate sets the display locale from
 * a stored language index and reads clinic details and the client's row from the session database.
 * It then tags each saved-list id from the "toshare" intent extra with its group via checkgroup.
 * Next it walks that tagged list once per report section, and for each matching list calls
 * savelistinfo for its name, elementpull for its element ids and index values, and desdata for
 * each element's name, description and remedy. These helpers return results through shared fields
 * and reuse shared database and cursor fields, so they run strictly one after another.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MainHistoryReport extends Activity {
	/**
	 * Library database handle; it is reopened and closed again by every desdata and getgname call
	 * rather than held open.
	 */
	private SQLiteDatabase sql_library;
	private DbHelperLibrary helper_library;
	private android.database.Cursor cursor_library;
	/**
	 * Session helper, database and cursor, shared by the client lookup in onCreate and by
	 * checkgroup, savelistinfo and elementpull; each of these overwrites them and closes them
	 * before returning.
	 */
	private DbHelperSession session_helper;
	private SQLiteDatabase session_db;
	private Cursor session_cursor;
	/**
	 * toshare holds the saved-list ids from the intent; toshareele and toshareeleindex are
	 * refilled by elementpull for one list at a time, with position i in both arrays describing
	 * the same element.
	 */
	private String[] toshare,toshareele,toshareeleindex;
	private int lang; // Variable for display language
	/**
	 * Every section loop scans this whole list and picks entries by group, so each saved list
	 * lands in the section of its group, in intent order within that section.
	 */
	private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> elementmap = new HashMap<String, String>();
	/**
	 * Read from the session preferences; 0 when nothing is stored.
	 */
	private int session_id;
	/**
	 * elename, des and rem are set by desdata and sname by savelistinfo, acting as return values;
	 * the rest hold clinic settings and the client's session_info row for the report header.
	 */
	private String des,rem,elename,sname,clinic,formattedDate,caddress,cphone,cemail,doctor,name,surname,
	clientName,birthdate,birthmonth,birthyear,tel,email;
	/**
	 * Unlike allrem, rempsi is never cleared, so it accumulates remedies across lists rather than
	 * per list.
	 */
	private ArrayList<String> rempsi = new ArrayList<String>();
	/**
	 * shopping and listOfLists grow together, one entry per nutrition list: its name here, and the
	 * names of its kept elements at the same index in listOfLists.
	 */
	private ArrayList<String> shopping = new ArrayList<String>();
	/**
	 * Remedies of the list currently being written; cleared after each list's summary line.
	 */
	private ArrayList<String> allrem = new ArrayList<String>();
	private ArrayList<ArrayList<String>> listOfLists = new ArrayList<ArrayList<String>>();
	/**
	 * cntlist is the listOfLists index of the current nutrition list; each head flag turns 1 when
	 * its section header is written, so a header appears at most once; sig is the percent margin
	 * below the first element's index value within which elements are kept.
	 */
	private int cntlist = 0,head1=0,head2=0,head3=0,head4=0,head5=0,head6=0,head7=0,head8=0,head9=0,head10=0,
			head11=0,head12=0,head13=0,sig;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permits disk and other operations on the main thread, where every database query in this
		// activity runs.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		SharedPreferences getPrefs = getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
		// Index 0 to 6 selects one of the locales below; no branch sets a locale for any other
		// value.
		this.lang = getPrefs.getInt("language", 0);
		// Defaults to a 30 percent margin when the setting was never saved.
		this.sig = getPrefs.getInt("sig", 30);
		
		Configuration config = new Configuration();
		if(lang == 0){
			config.locale = Locale.ENGLISH;
		}else if(lang == 1){
			config.locale = new Locale("zh", "TW");
		}else if(lang == 2){
			config.locale = Locale.JAPANESE;
		}else if(lang == 3){
			config.locale = new Locale("ru", "RU");
		}else if(lang == 4){
			config.locale = new Locale("hu", "HU");
		}else if(lang == 5){
			config.locale = new Locale("vi", "VN");
		}else if(lang == 6){
			config.locale = Locale.CHINESE;
		}
		// Applied before any string resource is read and before the layout is set, so every label
		// in the report comes out in the chosen language.
		getResources().updateConfiguration(config, null);
		Calendar now = Calendar.getInstance();
		// Day-month-year with 24-hour time, using the device's default locale for formatting.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		formattedDate = formatter.format(now.getTime());
		setContentView(R.layout.activity_sessionhistoryshare);
		Intent getin = getIntent();
		// The section loops read toshare.length, so the activity relies on this extra being
		// present.
		toshare =getin.getStringArrayExtra("toshare");
		getPrefs = getApplicationContext().getSharedPreferences("clinic", MODE_PRIVATE);
		// The literal defaults are what the report shows when the clinic details were never saved.
		clinic = getPrefs.getString("clinicname", "SAMPLE HEALING LTD.");
		doctor = getPrefs.getString("doctor", "SAMPLE HEALING");
		caddress = getPrefs.getString("address", "1 EXAMPLE ROAD, EXAMPLE DISTRICT, EXAMPLE CITY, EXAMPLE COUNTRY. 00000");
		cphone = getPrefs.getString("phone", "+00 000 000 0000"); 
		cemail = getPrefs.getString("email", "INFO@SAMPLE-HEALING.EXAMPLE");

		//*******************Pull Client Name*******************
		SharedPreferences getPrefsid = getApplicationContext().getSharedPreferences("session",MODE_PRIVATE);
		session_id = getPrefsid.getInt("session_id", 0); //Get ID the current session user
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {//get name information of the user
			// Columns are read by position: 1 name, 2 surname, 3 to 5 the birth fields, 7 phone, 8
			// email; if several rows match, the values of the last row remain.
			session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id="+session_id, null);
			session_cursor.moveToFirst();
			if (session_cursor != null ) {
				if  (session_cursor.moveToFirst()) {
					do {
						name = session_cursor.getString(1);
						surname = session_cursor.getString(2);
						birthdate = session_cursor.getString(3);
						birthmonth = session_cursor.getString(4);
						birthyear = session_cursor.getString(5);
						tel = session_cursor.getString(7);
						email = session_cursor.getString(8);
					}while(session_cursor.moveToNext());
				}
			}
		} 
		catch (SQLiteException se ) {}
		finally {
			// Runs on every path, so the shared session fields hold closed objects once this block
			// ends.
			session_cursor.close();
			session_db.close();
		}
		// If no session row matched, both parts are still null and concatenation yields the text
		// "null null".
		clientName = surname + " " + name;

		//*****************Create Report********************
		StringBuilder report = new StringBuilder(); //String for Generate Report in Html text
		// Header block: labels come from locale-specific resources, values from preferences and
		// the session row; the <br> tags become line breaks when Html.fromHtml converts the text
		// at the end.
		report.append(getResources().getString(R.string.reporthead) + "<br><br>");
		report.append(getResources().getString(R.string.reportdate) + ": " + formattedDate + "<br><br>");
		report.append(getResources().getString(R.string.reportname) + ": " + clientName + "<br>");
		report.append(getResources().getString(R.string.reportemail) + ": " + email + "<br>");
		report.append(getResources().getString(R.string.reporttel) + ": " + tel + "<br><br>");
		report.append(getResources().getString(R.string.reportpract) + ": " + doctor + "<br>");
		report.append(getResources().getString(R.string.reportlightc) +": " + clinic + "<br>");
		report.append(getResources().getString(R.string.reportlcaddress) +": " + caddress + "<br>");
		report.append(getResources().getString(R.string.reportlcemail) + ": " + cemail + "<br>");
		report.append(getResources().getString(R.string.reportlctel) +"Tel: " + cphone + "<br><br><br>");

		// One checkgroup query per saved list; a null group is stored as an empty string, so the
		// equals checks in the section loops never meet null.
		for(int x = 0 ; x < toshare.length ; x++){
			String a =checkgroup(toshare[x]);
			// A fresh map per entry; putting one shared map into elementlist repeatedly would
			// leave every entry holding the last list's values.
			elementmap = new HashMap<String, String>();
			elementmap.put("listid",toshare[x]);
			elementmap.put("listg",a == null ? "" : a);
			elementlist.add(elementmap);
		}//(elementlist) Keep (toshare) in (listid) and keep (group) in (listg)
		int index;
		
		//********General Section*******//
		for(index = 0; index<elementlist.size();index= index+1){
			if(elementlist.get(index).get("listg").toString().equals("1")){
				if(head1==0){
					head1=1;
					report.append("-="+ getResources().getString(R.string.reportalgen) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				report.append(sname+"<br>");
				elementpull(a);
				for(int x=0;x<toshareele.length;x++){
					// An element is kept when its index value is within sig percent of the first
					// element's value, using integer division. Example: sig 30 and a first value
					// of 80 give 80 - 2400/100 = 56, so values of 56 or more are kept; a first
					// value of 7 gives 7 - 210/100 = 5. With non-negative values the first element
					// always passes, and both values must be integer text for parseInt.
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[x]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[x]);
						// Numbering uses the element's position in the list, so skipped elements
						// leave gaps such as 1, 2, 4.
						report.append("<br>"+(x+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						// A non-empty remedy is shown under its element and also saved in allrem
						// for the summary line after this list.
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);allrem.add(rem);}
						report.append("<br>");
					}

				}
				if(allrem.size()==0){}
				else{
					// Summary of this list's remedies, indented and separated by non-breaking
					// spaces; clearing allrem afterwards keeps one list's remedies out of the next
					// list's summary.
					report.append("<br> "+getResources().getString(R.string.reportremedy)+" <br>"+"\u00A0\u00A0\u00A0\u00A0\u00A0");
					for(int x=0;x<allrem.size();x++){report.append(allrem.get(x).toString()+"\u00A0");}
					allrem.clear();
				}
				report.append("<br><br>");
			}
		}//other groups are skipped here
		// The divider is written only if at least one general list was written.
		if(head1==1){
			report.append("____________________________________"+"<br>");
			report.append("<br><br>");
		}//Line to divide each section
		//********General Section*******//
		
		
		//********Nutrition Section*******//
		
		for(index = 0; index<elementlist.size();index= index+1){
			// Group 7 lists also feed the shopping list that follows the section.
			if(elementlist.get(index).get("listg").toString().equals("7")){
				if(head2==0){
					head2=1;
					report.append("-="+ getResources().getString(R.string.reportnutri) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				report.append(sname+"<br>");
				// Adding the inner list and the name at the same time keeps listOfLists and
				// shopping aligned; cntlist, incremented once per nutrition list, therefore points
				// at the inner list just added.
				listOfLists.add(new ArrayList<String>());
				shopping.add(sname);
				elementpull(a);
				for(int x=0;x<toshareele.length;x++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[x]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[x]);
						report.append("<br>"+(x+1)+". "+elename);
						// Only elements that pass the sig filter reach the shopping list.
						listOfLists.get(cntlist).add(elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);allrem.add(rem);}
						report.append("<br>");
					}

				}
				if(allrem.size()==0){}
				else{
					report.append("<br> "+getResources().getString(R.string.reportremedy)+" <br>"+"\u00A0\u00A0\u00A0\u00A0\u00A0");
					for(int x=0;x<allrem.size();x++){report.append(allrem.get(x).toString()+"\u00A0");}
					allrem.clear();
				}
				cntlist++;
				report.append("<br><br>");
			}
		}
		// The shopping list renumbers each list's kept elements from 1 without gaps, unlike the
		// position-based numbers in the section body.
		if(head2==1){
			int index2;
			report.append(getResources().getString(R.string.reportshoppinglist) +"<br><br>");
			for(int y=0;y<shopping.size();y++){
				report.append(shopping.get(y).toString()+ "<br>");
				for(index2=0;index2<listOfLists.get(y).size();index2++){
					report.append("<br>"+(index2+1)+".\u00A0"+listOfLists.get(y).get(index2).toString());
				}
				report.append("<br><br>");
			}
			
			// The fixed instruction lines are appended once, after all nutrition lists.
			report.append("<br>"+getResources().getString(R.string.reportinst1));
			report.append("<br>"+getResources().getString(R.string.reportinst2));
			report.append("<br>"+getResources().getString(R.string.reportinst3));
			report.append("<br>"+getResources().getString(R.string.reportinst4));
			report.append("<br>"+getResources().getString(R.string.reportinst5));
			report.append("<br>"+getResources().getString(R.string.reportinst6));
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Nutrition Section*******//
		
		
		//********Detox Section*******//
		
		for(index = 0; index<elementlist.size();index= index+1){
			String x = elementlist.get(index).get("listg").toString();
			// Groups 4 and 8 share one detox section and are interleaved in intent order, not
			// grouped by id.
			if(x.equals("4")||x.equals("8")){
				if(head3==0){
					head3=1;
					report.append("-="+ getResources().getString(R.string.reportdetox) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				report.append(sname+"<br>");
				elementpull(a);
				for(int z=0;z<toshareele.length;z++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[z]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[z]);
						report.append("<br>"+(z+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);allrem.add(rem);}
						report.append("<br>");
					}

				}
				if(allrem.size()==0){}
				else{
					report.append("<br> "+getResources().getString(R.string.reportremedy)+" <br>"+"\u00A0\u00A0\u00A0\u00A0\u00A0");
					for(int k=0;k<allrem.size();k++){report.append(allrem.get(k).toString()+"\u00A0");}
					allrem.clear();
				}
				report.append("<br><br>");
			}
		}
		// The fixed closing text of the detox section is written once, and only if some group 4 or
		// 8 list was present.
		if(head3==1){
			report.append(getResources().getString(R.string.reporthemopahead));
			report.append("<br>"+getResources().getString(R.string.reporthom2));
			report.append("<br>"+getResources().getString(R.string.reporthom3));
			report.append("<br>"+getResources().getString(R.string.reporthom4));
			report.append("<br>"+getResources().getString(R.string.reporthom5));
			report.append("<br>"+getResources().getString(R.string.reporthom6));
			
			report.append("<br><br>"+getResources().getString(R.string.reporthom7));
			report.append("<br>"+getResources().getString(R.string.reporthom8));
			report.append("<br>"+getResources().getString(R.string.reporthom9));
			
			report.append("<br><br>"+getResources().getString(R.string.reporthom10));
			report.append("<br>"+getResources().getString(R.string.reporthom11));
			report.append("<br>"+getResources().getString(R.string.reporthom12));
			report.append("<br>"+getResources().getString(R.string.reporthom13));
			report.append("<br>"+getResources().getString(R.string.reporthom14));
			report.append("<br>"+getResources().getString(R.string.reporthom15));
			report.append("<br>"+getResources().getString(R.string.reporthom16));
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Detox Section*******//
		
		
		//********Psychological Section*******//
		head4=0;
		// Group 2 lists print no list name; their remedies go into rempsi, so the block after this
		// loop gathers every remedy from all group 2 lists together.
		for(index = 0; index<elementlist.size();index= index+1){
			if(elementlist.get(index).get("listg").toString().equals("2")){
				if(head4==0){
					head4=1;
					report.append("-="+ getResources().getString(R.string.reportpsisess) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				elementpull(a);
				for(int h=0;h<toshareele.length;h++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[h]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[h]);
						report.append("<br>"+(h+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);rempsi.add(rem);}
						report.append("<br>");
					}

				}
				report.append("<br><br>");
			}
		}
		// The affirmation lines appear only if a remedy was collected, while the fixed lines below
		// appear whenever any group 2 list exists.
		if(head4==1){
			int ia;
			if(rempsi.size()==0){}
			else{
				report.append(getResources().getString(R.string.reportaff) +"<br>");
				report.append(getResources().getString(R.string.reportaff1) + "<br>");
				report.append("\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0");
				for(ia=0;ia<rempsi.size();ia++){report.append(rempsi.get(ia).toString()+"\u00A0");}
			}

			report.append("<br><br>"+getResources().getString(R.string.reporthy1));
			report.append("<br>\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0"+getResources().getString(R.string.reporthy2));
			report.append("<br>\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0"+getResources().getString(R.string.reporthy3));
			report.append("<br>\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0"+getResources().getString(R.string.reporthy4));
			
			report.append("<br><br>"+getResources().getString(R.string.reporthy5));
			report.append("<br>"+getResources().getString(R.string.reporthy6));

			report.append("<br><br>"+getResources().getString(R.string.reporthy7));
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Psychological Section*******//
		
		
		//********Group 3 Section*******//
		head5=0;
		// Groups 3, 5, 6 and 9 to 14 each get a section of this shape, with the header text taken
		// from the library's group table by getgname instead of a fixed resource.
		for(index = 0; index<elementlist.size();index= index+1){
			String x = elementlist.get(index).get("listg").toString();
			if(x.equals("3")){
				if(head5==0){
					head5=1;
					// If getgname finds no row it returns null, which concatenation writes as the
					// text null.
					report.append("-="+ getgname(x) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				elementpull(a);
				for(int r=0;r<toshareele.length;r++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[r]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[r]);
						report.append("<br>"+(r+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);rempsi.add(rem);}
						report.append("<br>");
					}

				}
				report.append("<br><br>");
			}
		}
		if(head5==1){
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Group 3 Section*******//
	
		
		//********Group 5 Section*******//
		head6=0;
		for(index = 0; index<elementlist.size();index= index+1){
			String x = elementlist.get(index).get("listg").toString();
			// Group ids are compared as exact strings, so only the text "5" matches here.
			if(x.equals("5")){
				if(head6==0){
					head6=1;
					report.append("-="+ getgname(x) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				elementpull(a);
				for(int s=0;s<toshareele.length;s++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[s]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[s]);
						report.append("<br>"+(s+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);rempsi.add(rem);}
						report.append("<br>");
					}

				}
				report.append("<br><br>");
			}
		}
		// As in every section, the divider closes the section only after at least one list of this
		// group was written.
		if(head6==1){
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Group 5 Section*******//

		
		//********Group 6 Section*******//
		head7=0;
		for(index = 0; index<elementlist.size();index= index+1){
			String x = elementlist.get(index).get("listg").toString();
			if(x.equals("6")){
				if(head7==0){
					head7=1;
					report.append("-="+ getgname(x) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				elementpull(a);
				for(int t=0;t<toshareele.length;t++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[t]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[t]);
						report.append("<br>"+(t+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);rempsi.add(rem);}
						report.append("<br>");
					}

				}
				report.append("<br><br>");
			}
		}
		if(head7==1){
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Group 6 Section*******//

	//********Group 9 Section*******//
		head8=0;
		for(index = 0; index<elementlist.size();index= index+1){
			String x = elementlist.get(index).get("listg").toString();
			if(x.equals("9")){
				if(head8==0){
					head8=1;
					report.append("-="+ getgname(x) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				elementpull(a);
				for(int u=0;u<toshareele.length;u++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[u]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[u]);
						report.append("<br>"+(u+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);rempsi.add(rem);}
						report.append("<br>");
					}

				}
				report.append("<br><br>");
			}
		}
		if(head8==1){
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Group 9 Section*******//
		
		
		//********Group 10 Section*******//
		head9=0;
		for(index = 0; index<elementlist.size();index= index+1){
			String x = elementlist.get(index).get("listg").toString();
			// Exact string comparison keeps "10" from also matching "1" or "11".
			if(x.equals("10")){
				if(head9==0){
					head9=1;
					report.append("-="+ getgname(x) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				elementpull(a);
				for(int v=0;v<toshareele.length;v++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[v]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[v]);
						report.append("<br>"+(v+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);rempsi.add(rem);}
						report.append("<br>");
					}

				}
				report.append("<br><br>");
			}
		}
		if(head9==1){
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Group 10 Section*******//
		
		//********Group 11 Section*******//
		head10=0;
		for(index = 0; index<elementlist.size();index= index+1){
			String x = elementlist.get(index).get("listg").toString();
			if(x.equals("11")){
				if(head10==0){
					head10=1;
					report.append("-="+ getgname(x) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				elementpull(a);
				for(int w=0;w<toshareele.length;w++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[w]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[w]);
						report.append("<br>"+(w+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);rempsi.add(rem);}
						report.append("<br>");
					}

				}
				report.append("<br><br>");
			}
		}
		if(head10==1){
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Group 11 Section*******//
		
		//********Group 12 Section*******//
		head11=0;
		for(index = 0; index<elementlist.size();index= index+1){
			String x = elementlist.get(index).get("listg").toString();
			if(x.equals("12")){
				if(head11==0){
					head11=1;
					report.append("-="+ getgname(x) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				elementpull(a);
				for(int w=0;w<toshareele.length;w++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[w]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[w]);
						report.append("<br>"+(w+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);rempsi.add(rem);}
						report.append("<br>");
					}

				}
				report.append("<br><br>");
			}
		}
		if(head11==1){
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Group 12 Section*******//

		//********Group 13 Section*******//
		head12=0;
		for(index = 0; index<elementlist.size();index= index+1){
			String x = elementlist.get(index).get("listg").toString();
			if(x.equals("13")){
				if(head12==0){
					head12=1;
					report.append("-="+ getgname(x) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				elementpull(a);
				for(int w=0;w<toshareele.length;w++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[w]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[w]);
						report.append("<br>"+(w+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);rempsi.add(rem);}
						report.append("<br>");
					}

				}
				report.append("<br><br>");
			}
		}
		if(head12==1){
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Group 13 Section*******//
		
		//********Group 14 Section*******//
		head13=0;
		for(index = 0; index<elementlist.size();index= index+1){
			String x = elementlist.get(index).get("listg").toString();
			if(x.equals("14")){
				if(head13==0){
					head13=1;
					report.append("-="+ getgname(x) +"=-<br><br>");
				}
				String a = elementlist.get(index).get("listid").toString();
				savelistinfo(a);
				elementpull(a);
				for(int w=0;w<toshareele.length;w++){
					int topsig = Integer.parseInt(toshareeleindex[0]);
					int siglevel = Integer.parseInt(toshareeleindex[w]);
					if((topsig-(sig*topsig/100))<=siglevel) { 				
						desdata(toshareele[w]);
						report.append("<br>"+(w+1)+". "+elename);
						if(des!=null&&!des.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportdes)+": "+des);}
						if(rem!=null&&!rem.isEmpty()){report.append("<br> "+getResources().getString(R.string.reportremedy)+": "+rem);rempsi.add(rem);}
						report.append("<br>");
					}

				}
				report.append("<br><br>");
			}
		}
		if(head13==1){
			
			report.append("<br><br>"+"____________________________________"+"<br>");
			report.append("<br><br>");
		}
		//********Group 14 Section*******//
		
		report.append("<br><br><br>"+"Sample Healing Co., Ltd."+"<br>"+"Website: www.sample-healing.example"+
		"<br>"+"E-mail: info@sample-healing.example");//footer

		// The whole report becomes one HTML string; nothing is shown in the activity's own layout.
		String textSource =  report.toString();
		//**********Init email message*******************
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// With the text/html type and a Spanned from Html.fromHtml as EXTRA_TEXT, receiving apps
		// that support styled text keep the line breaks.
		shareIntent.setType("text/html");
		// The recipient is pre-filled with the client's email from session_info, which is null
		// when no client row was found.
		shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		// Subject is the report heading, a non-breaking space, and the client's surname and name.
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.reporthead)+":\u00A0"+clientName);
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(textSource));
		startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.reportemailtoc)));//Open share chooser
		// Finishes immediately, since the chooser runs as its own activity and this one has
		// nothing left to show.
		finish();
	}

		/**
		 * Returns the group id in column 11 of the session_element rows for saved list x, or null
		 * when no row matches or the query throws SQLiteException. If several rows match, the last
		 * row's value is returned.
		 */
		private String checkgroup(String x) {
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		String groupid = null;
		try {
			// The id is bound as a parameter; with LIKE and no % or _ in it, the whole text is
			// compared, case-insensitively for ASCII in SQLite.
			session_cursor = session_db.rawQuery("SELECT * FROM session_element WHERE savelist_id LIKE ?", new String[]{String.valueOf(x)});
			session_cursor.moveToFirst();
			if (session_cursor != null ) {
				if  (session_cursor.moveToFirst()) {
					do {
						groupid = session_cursor.getString(11);//group for check general
					}while(session_cursor.moveToNext());
				}
			}
		} 
		catch (SQLiteException se ) {}
		finally {
			session_cursor.close();
			session_db.close();
		}
		return groupid;
	}
		/**
		 * Sets sname from column 2 of the session_list row for saved list l; when no row matches,
		 * sname keeps the previous list's name.
		 */
		private void savelistinfo(String l){
			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();
			try {
				session_cursor = session_db.rawQuery("SELECT * FROM session_list WHERE savelist_id LIKE ?", new String[]{String.valueOf(l)});
				session_cursor.moveToFirst();
				if (session_cursor != null ) {
					if  (session_cursor.moveToFirst()) {
						do {
							sname = session_cursor.getString(2);
						}while(session_cursor.moveToNext());
					}
				}
			} 
			catch (SQLiteException se ) {}
			finally {
				session_cursor.close();
				session_db.close();
			}

		}
		/**
		 * Reads columns 2, 3 and 4 of the library element row into elename, des and rem; when no
		 * row matches, all three keep the values of the previous element.
		 */
		private void desdata(String e){//get des and rem data of the selected element
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element WHERE element_id LIKE ?", new String[]{String.valueOf(e)});
			cursor_library.moveToFirst();
			if (cursor_library != null ) {
				if  (cursor_library.moveToFirst()) {
					do {
						elename = cursor_library.getString(2);
						des = cursor_library.getString(3);
						rem = cursor_library.getString(4);
					}while(cursor_library.moveToNext());
				}
			}
		} 
		catch (SQLiteException se ) {}
		finally {
			cursor_library.close();
			sql_library.close();
		}
	}
		private void elementpull(String s){//get element ids and their index values of the saved list
		// Both lists grow in step from the same rows: column 0 supplies the element id and column
		// 3 the index value used by the sig filter.
		ArrayList<String> elementids = new ArrayList<String>();
		ArrayList<String> elementindexes = new ArrayList<String>();
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_element WHERE savelist_id LIKE ?", new String[]{String.valueOf(s)});
			session_cursor.moveToFirst();
			if (session_cursor != null ) {
				if  (session_cursor.moveToFirst()) {
					do {
						elementids.add(session_cursor.getString(0));
						elementindexes.add(session_cursor.getString(3));
					}while(session_cursor.moveToNext());
				}
			}
		} 
		catch (SQLiteException se ) {}
		finally {
			session_cursor.close();
			session_db.close();
		}
		// With no rows both arrays are empty, and the section loops then skip the list without
		// ever reading index 0.
		toshareele = elementids.toArray(new String[elementids.size()]); //keep element list in toshareele array	
		toshareeleindex = elementindexes.toArray(new String[elementindexes.size()]); //keep index values in toshareeleindex array	
	}
		/**
		 * Returns column 1 of the library group row whose id matches gn, or null if none; the
		 * table name is quoted because group is an SQL keyword.
		 */
		private String getgname(String gn) {
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		String scname = null;
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM 'group' WHERE group_id LIKE ?", new String[]{String.valueOf(gn)});
			cursor_library.moveToFirst();
			if (cursor_library != null ) {
				if  (cursor_library.moveToFirst()) {
					do {
						scname = cursor_library.getString(1);//group name
					}while(cursor_library.moveToNext());
				}
			}
		} 
		catch (SQLiteException se ) {}
		finally {
			cursor_library.close();
			sql_library.close();
		}
		return scname;
	}


}
