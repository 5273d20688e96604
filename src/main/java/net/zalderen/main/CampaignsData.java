/*
 * Keeps the server's campaigns in the campaigns table and reads them back as cursors. insert maps
 * one JSON object onto the columns, clear empties the table before a refresh, and the queries
 * serve the lists and the detail view. Every method takes its database from the DbHelper and
 * leaves it in db.
 */
package net.zalderen.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to the "campaigns" table, the campaigns offered in the default city.
 */
public class CampaignsData
{
   // database table
   public static final String TABLE = "campaigns";

   // table columns
   public static final String C_ID            = "_id";
   public static final String C_QR            = "qr";
   public static final String C_CAPTION       = "caption";
   public static final String C_CAMPAIGN      = "campaign";
   public static final String C_DESCRIPTION   = "description";
   public static final String C_COSTS         = "costs";
   public static final String C_VALUE         = "value";
   public static final String C_VENDOR        = "vendor";
   public static final String C_OPERATOR      = "operator";
   public static final String C_STAMPS        = "stamps";
   public static final String C_START_DATE    = "start_date";
   public static final String C_END_DATE      = "end_date";
   public static final String C_TIMELEFT      = "timeleft";
   public static final String C_DISTANCE      = "distance";
   // not stored: the list binder takes my stamps from the cards, the adapter only needs the name
   public static final String C_CURRENT       = "current";

   // JSON columns
   public static final String J_QR            = "qr";
   public static final String J_CAPTION       = "caption";
   /**
    * Some JSON names differ from the column names: the campaign text arrives as "action", and the
    * dates as "startdate" and "enddate".
    */
   public static final String J_CAMPAIGN      = "action";
   public static final String J_DESCRIPTION   = "description";
   public static final String J_COSTS         = "costs";
   public static final String J_VALUE         = "value";
   public static final String J_VENDOR        = "vendor";
   public static final String J_OPERATOR      = "operator";
   public static final String J_STAMPS        = "stamps";
   public static final String J_START_DATE    = "startdate";
   public static final String J_END_DATE      = "enddate";
   public static final String J_TIMELEFT      = "timeleft";
   public static final String J_DISTANCE      = "distance";

   static final String TAG = "CampaignsData";

   // the columns of the campaign lists: every CampaignsViewBinder.FROM column plus _id, stamps and
   // end_date
   private static final String[] LIST_COLUMNS = {
         C_ID,
         C_QR,
         C_CAMPAIGN,
         C_DESCRIPTION,
         "0 AS " + C_CURRENT,
         C_STAMPS,
         C_END_DATE,
         C_TIMELEFT,
         C_DISTANCE
   };

   /**
    * Package-visible and overwritten by every method, so it only holds the database handed out
    * last.
    */
   SQLiteDatabase db = null;
   private DbHelper dbHelper;

   // constructor
   public CampaignsData(DbHelper dbHelper)
   {
      this.dbHelper = dbHelper;
   }

   public void insert(JSONObject campaign)
   {
      ContentValues values = new ContentValues();
      try
      {
         // getString, getInt and getDouble throw JSONException when a key is missing; strings are
         // trimmed of surrounding whitespace before they are stored.
         values.put(C_QR, campaign.getString(J_QR).trim());
         values.put(C_CAPTION, campaign.getString(J_CAPTION).trim());
         values.put(C_CAMPAIGN, campaign.getString(J_CAMPAIGN).trim());
         values.put(C_DESCRIPTION, campaign.getString(J_DESCRIPTION).trim());
         values.put(C_COSTS, campaign.getDouble(J_COSTS));
         values.put(C_VALUE, campaign.getDouble(J_VALUE));
         values.put(C_VENDOR, campaign.getString(J_VENDOR).trim());
         values.put(C_OPERATOR, campaign.getString(J_OPERATOR).trim());
         values.put(C_STAMPS, campaign.getInt(J_STAMPS));
         values.put(C_START_DATE, campaign.getString(J_START_DATE).trim());
         values.put(C_END_DATE, campaign.getString(J_END_DATE).trim());
         values.put(C_TIMELEFT, campaign.getInt(J_TIMELEFT));
         values.put(C_DISTANCE, campaign.getDouble(J_DISTANCE));
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }

      db = dbHelper.getWritableDatabase();

      // CONFLICT_REPLACE: a row that clashes with a uniqueness constraint of the table replaces
      // the old row instead of failing.
      db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
   }

   /**
    * All campaigns, nearest first.
    */
   public Cursor queryList()
   {
      db = dbHelper.getReadableDatabase();

      // Ordered by the distance column ascending, so the nearest campaign comes first; the
      // distance is the one the server sent at the last fetch.
      return db.query(TABLE, LIST_COLUMNS, null, null, null, null, C_DISTANCE);
   }

   /**
    * The campaigns with the given QR codes, nearest first.
    */
   public Cursor queryListByQrCodes(String[] qrs)
   {
      db = dbHelper.getReadableDatabase();

      StringBuilder selection = new StringBuilder(C_QR + " IN (");
      for(int i=0; i<qrs.length; i++)
      {
         // One placeholder per code keeps the codes out of the SQL text; three codes give "qr IN
         // (?, ?, ?)".
         selection.append(i == 0 ? "?" : ", ?");
      }
      selection.append(")");

      // qrs doubles as the selection arguments, bound to the placeholders in order.
      return db.query(TABLE, LIST_COLUMNS, selection.toString(), qrs, null, null, C_DISTANCE);
   }

   public Cursor getDetails(String qr)
   {
      db = dbHelper.getReadableDatabase();

      // The detail columns leave out start_date and distance, and add caption, costs, value,
      // vendor and operator beyond the list columns.
      String[] columns = {
            C_ID,
            C_QR,
            C_CAPTION,
            C_CAMPAIGN,
            C_DESCRIPTION,
            C_COSTS,
            C_VALUE,
            C_VENDOR,
            C_OPERATOR,
            C_STAMPS,
            C_END_DATE,
            C_TIMELEFT
      };

      // An unknown code gives an empty cursor.
      return db.query(TABLE, columns, C_QR + " = ?", new String[] {qr}, null, null, null);
   }

   // delete all records from this table
   public void clear()
   {
      db = dbHelper.getWritableDatabase();
      // Deletes every row; the API calls it just before inserting a fresh list.
      db.delete(TABLE, null, null);
   }
}
