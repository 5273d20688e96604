/*
 * Keeps the location categories in the categories table, each with a chosen flag. insert swaps in
 * the server's list while carrying the flags over, getSelection reads the table into a
 * CategoriesSelections, and setSelections writes the user's choices back.
 */
package net.zalderen.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import net.zalderen.util.CategoriesSelections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to the "categories" table: the location categories and whether the user has chosen
 * each one for the map.
 */
public class CategoriesData
{
   // database table
   public static final String TABLE = "categories";

   // table columns
   public static final String C_ID        = "_id";
   public static final String C_CID       = "cid";
   public static final String C_TITLE     = "title";
   public static final String C_SELECTED  = "selected";

   // JSON columns
   public static final String J_CID       = "cid";
   public static final String J_TITLE     = "title";

   static final String TAG = "CategoriesData";

   SQLiteDatabase db = null;
   private DbHelper dbHelper;

   // constructor
   public CategoriesData(DbHelper dbHelper)
   {
      this.dbHelper = dbHelper;
   }

   /**
    * Replaces the stored categories with the server's list. A category keeps the user's earlier
    * choice; a new one starts chosen.
    */
   public void insert(JSONArray categories)
   {
      // The old choices must be read before the delete below; after it the table would be empty,
      // and every category would start chosen.
      HashMap<Integer, Boolean> choices = getSelection().getTable();

      db = dbHelper.getWritableDatabase();
      db.delete(TABLE, null, null);
      for(int i=0; i<categories.length(); i++)
      {
         ContentValues values = new ContentValues();
         try
         {
            JSONObject category = categories.getJSONObject(i);
            int cid = category.getInt(J_CID);
            values.put(C_CID, cid);
            values.put(C_TITLE, category.getString(J_TITLE).trim());
            // Example: with earlier choices {3: false}, a new list with cids 3 and 7 stores 3 as
            // not chosen and 7 as chosen, since 7 has no earlier entry.
            values.put(C_SELECTED, !choices.containsKey(cid) || choices.get(cid));
         }
         catch (JSONException e)
         {
            e.printStackTrace();
         }
         db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
      }
   }

   public CategoriesSelections getSelection()
   {
      db = dbHelper.getReadableDatabase();

      // Ordered by _id; the three arrays share one index per row.
      Cursor cursor = db.query(TABLE, new String[] {C_CID, C_TITLE, C_SELECTED}, null, null, null, null, C_ID);
      int[] cids = new int[cursor.getCount()];
      String[] titles = new String[cursor.getCount()];
      boolean[] selections = new boolean[cursor.getCount()];
      for(int i=0; cursor.moveToNext(); i++)
      {
         cids[i] = cursor.getInt(0);
         titles[i] = cursor.getString(1);
         // The flag was stored from a boolean as 1 or 0, so 1 means chosen.
         selections[i] = cursor.getInt(2) == 1;
      }
      cursor.close();

      return new CategoriesSelections(cids, titles, selections);
   }

   /**
    * Stores the choice per category id, as the map filter dialog hands it over.
    */
   public void setSelections(HashMap<Integer, Boolean> table)
   {
      db = dbHelper.getWritableDatabase();
      for(Map.Entry<Integer, Boolean> entry : table.entrySet())
      {
         ContentValues values = new ContentValues();
         values.put(C_SELECTED, entry.getValue());
         // Categories missing from the table keep their flag, and an id with no row updates
         // nothing.
         db.update(TABLE, values, C_CID + " = ?", new String[] {String.valueOf(entry.getKey())});
      }
   }
}
