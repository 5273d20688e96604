/*
 * Keeps the user's cards in the my_codes table, each identified by its QR string and carrying
 * stamp counts, dates and an honored flag. insert copies one server JSON record. query, queryList
 * and getDetails return cursors for a full dump, the list and a single card. Two lookups pick
 * unhonored cards whose QR starts with a given master QR. setHonored flags a card and records the
 * current date, which moves it to the end of queryList and out of those two lookups.
 */
package net.zalderen.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

import net.zalderen.util.DateTimeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCardsData
{
   // database table
   public static final String TABLE          = "my_codes";
   
   // table columns
   public static final String C_ID          = "_id";
   public static final String C_QR           = "qr";
   public static final String C_CAPTION      = "caption";
   public static final String C_CAMPAIGN          = "campaign";
   public static final String C_DESCRIPTION  = "description";
   public static final String C_COSTS        = "costs";
   public static final String C_VENDOR       = "vendor";
   public static final String C_OPERATOR     = "operator";
   public static final String C_STAMPS       = "stamps";
   public static final String C_CURRENT      = "current";
   public static final String C_START_DATE   = "start_date";
   public static final String C_END_DATE     = "end_date";
   public static final String C_HONORED      = "honored";
   public static final String C_HONORED_ON    = "honored_on";
   
   // JSON columns
   public static final String J_QR          = "qr";
   public static final String J_CAPTION     = "caption";
   /**
    * The campaign column is filled from the JSON key "action".
    */
   public static final String J_CAMPAIGN         = "action";
   public static final String J_DESCRIPTION = "description";
   public static final String J_COSTS       = "costs";
   public static final String J_VENDOR      = "vendor";
   public static final String J_OPERATOR    = "operator";
   public static final String J_STAMPS      = "stamps";
   public static final String J_CURRENT     = "current";
   public static final String J_START_DATE  = "startdate";
   public static final String J_END_DATE    = "enddate";
   public static final String J_HONORED     = "honored";
   public static final String J_HONORED_ON   = "honoredon";

   static final String TAG = "MyCardsData";
   
   /**
    * Each method that uses it overwrites it first, except setHonored, which uses a local.
    */
   SQLiteDatabase db = null;
   private DbHelper dbHelper;

   // constructor
   public MyCardsData(DbHelper dbHelper)
   {
      this.dbHelper = dbHelper;
   }
   
   public void clear()
   {
      db = dbHelper.getWritableDatabase();
      // A null where clause removes every card.
      db.delete(MyCardsData.TABLE, null, null);
   }

   /**
    * All keys must be present and convertible, or the card is skipped. costs is read as a double
    * and honored as an int, while stamps, current and the dates are stored as trimmed text.
    */
   public void insert(JSONObject card)
   {
      ContentValues values = new ContentValues();
      try
      {
         values.put(C_QR, card.getString(J_QR).trim());
         values.put(C_CAPTION, card.getString(J_CAPTION).trim());
         values.put(C_CAMPAIGN, card.getString(J_CAMPAIGN).trim());
         values.put(C_DESCRIPTION, card.getString(J_DESCRIPTION).trim());
         values.put(C_COSTS, card.getDouble(J_COSTS));
         values.put(C_VENDOR, card.getString(J_VENDOR).trim());
         values.put(C_OPERATOR, card.getString(J_OPERATOR).trim());
         values.put(C_CURRENT, card.getString(J_CURRENT).trim());
         values.put(C_STAMPS, card.getString(J_STAMPS).trim());
         values.put(C_START_DATE, card.getString(J_START_DATE).trim());
         values.put(C_END_DATE, card.getString(J_END_DATE).trim());
         values.put(C_HONORED, card.getInt(J_HONORED));
         values.put(C_HONORED_ON, card.getString(J_HONORED_ON).trim());
      }
      catch (JSONException e)
      {
         // A failing key leaves the card out.
         e.printStackTrace();
         return;
      }
    
      db = dbHelper.getWritableDatabase();

      db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
   }
   
   public Cursor query()
   {
      db = dbHelper.getReadableDatabase();

      Cursor cursor = db.query
      (
            TABLE, 
            null, 
            null, 
            null, 
            null, 
            null, 
            null
      ); 

      return cursor;
   }

   public Cursor queryList()
   {
      db = dbHelper.getReadableDatabase();

      String[] columns = {
            C_ID,
            C_QR,
            C_CAMPAIGN,
            C_STAMPS,
            C_CURRENT,
            C_HONORED
      };

      // There is no WHERE clause, so honored cards are included. SQL leaves the order undefined
      // among rows with the same honored value.
      Cursor cursor = db.query
      (
            TABLE, 
            columns, 
            null, 
            null, 
            null, 
            null, 
            String.format("%s", C_HONORED)             // sort honored cards to bottom of list
      ); 

      return cursor;
   }
   
   public Cursor getDetails(String qr)
   {
      db = dbHelper.getReadableDatabase();

      // SQLite accepts backquotes as identifier quoting. start_date is not among the selected
      // columns.
      String sql = "SELECT " + 
            String.format("`%s`, ", C_ID) + 
            String.format("`%s`, ", C_CAPTION) + 
            String.format("`%s`, ", C_CAMPAIGN) + 
            String.format("`%s`, ", C_DESCRIPTION) + 
            String.format("`%s`, ", C_COSTS) + 
            String.format("`%s`, ", C_QR) + 
            String.format("`%s`, ", C_STAMPS) + 
            String.format("`%s`, ", C_OPERATOR) + 
            String.format("`%s`, ", C_END_DATE) + 
            String.format("`%s`, ", C_VENDOR) +
            String.format("`%s`, ", C_CURRENT) +
            String.format("`%s`, ", C_HONORED) + 
            String.format("`%s` ", C_HONORED_ON) +
            String.format("FROM `%s` ", TABLE) + 
            String.format("WHERE `%s` = ?", C_QR);
      
      Log.d(TAG, "SQL: " + sql);
      
      // The qr is bound as a parameter, so the result has one row per card with exactly that qr.
      return db.rawQuery(sql, new String[] {String.valueOf(qr)});
   }

   // get sum of current stamps of unhonored cards whose QR starts with the master QR
   public int getTotalStampsByCampaign(String masterQR)
   {
      db = dbHelper.getReadableDatabase();
      
      int total_stamps;

      String sql = String.format("SELECT SUM(`%s`) AS total_stamps ", C_CURRENT) + 
            String.format("FROM `%s` ", TABLE) + 
            String.format("WHERE `%s` = 0 AND `%s` LIKE ?", C_HONORED, C_QR);

      Log.d(TAG, "SQL: " + sql);

      // LIKE with masterQR + "%" is a prefix match, so "AB12" matches both "AB12" and "AB12X". Any
      // % or _ inside masterQR also acts as a wildcard, and SQLite LIKE ignores ASCII case by
      // default.
      Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(masterQR) + "%"});
      // An aggregate without GROUP BY returns exactly one row, so moveToFirst finds it. When no
      // cards match, SUM yields NULL.
      cursor.moveToFirst();

      total_stamps = cursor.getInt(cursor.getColumnIndex("total_stamps"));
      
      cursor.close();
      return(total_stamps);
   }

   
   // get QR of the latest unhonored card whose QR starts with the master QR
   public String getMyCardsQrByMasterQr(String masterQR)
   {
      db = dbHelper.getReadableDatabase();

      String my_cards_qr;

      // latest unhonored card comes first
      String sql = String.format("SELECT `%s` AS my_cards_qr ", C_QR) + 
                   String.format("FROM `%s` ", TABLE) + 
                   String.format("WHERE `%s` = 0 AND `%s` LIKE ? ", C_HONORED, C_QR) +
                   String.format("ORDER BY `%s` DESC", C_ID);

      Log.d(TAG, "SQL: " + sql);

      // Uses the same prefix pattern as getTotalStampsByCampaign. Only the first row, the one with
      // the highest _id, is read.
      Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(masterQR) + "%"});
      cursor.moveToFirst();
   
      my_cards_qr = cursor.getString(cursor.getColumnIndex("my_cards_qr"));
      
      cursor.close();
      
      return(my_cards_qr);
   }

   public void setHonored(String qr)
   {
      // The local db shadows the field, so the field is not updated here.
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      
      ContentValues params = new ContentValues();
      // honored is written as the text "1", and the honored date as whatever
      // DateTimeHelper.date2Api makes of the current time.
      params.put(C_HONORED, "1");
      params.put(C_HONORED_ON, DateTimeHelper.date2Api(new Date()));
      
      // Every row with this qr is updated. getTotalStampsByCampaign and getMyCardsQrByMasterQr
      // then skip it because they require honored = 0.
      db.update(TABLE, params, C_QR + " = ?", new String[] {qr});
   }
}
