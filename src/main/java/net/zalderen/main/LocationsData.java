/*
 * Mirrors location records received as JSON into the SQLite table named by TABLE and reads them
 * back as a full dump, map pins, a detail row and the distance to the nearest location. Each
 * method asks the DbHelper given to the constructor for a database and stores it in db before use.
 * insert maps JSON keys (J_ constants) to columns (C_ constants). It stores coordinates as integer
 * millionths of a degree and category IDs as a bracketed list, and queryPins and minDistance
 * depend on those two encodings. Methods that return a Cursor leave it open for the caller to
 * close.
 */
package net.zalderen.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

import net.zalderen.util.Coordinates;
import net.zalderen.util.Geo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsData
{
   // database table
   public static final String TABLE = "locations";
   
   // table columns
   public static final String C_ID                      = "_id";
   public static final String C_LID                     = "lid";
   public static final String C_TITLE                   = "title";
   public static final String C_LATITUDE                = "latitude";
   public static final String C_LONGITUDE               = "longitude";
   public static final String C_STREET                  = "street";
   public static final String C_STREET_NUMBER           = "street_number";
   public static final String C_ZIPCODE                 = "zipcode";
   public static final String C_CITY                    = "city";
   public static final String C_COUNTRY                 = "country";
   public static final String C_PHONE                   = "phone";
   public static final String C_DISTANCE                = "distance";
   public static final String C_DESCRIPTION             = "description";
   public static final String C_CATID                   = "catid";
   public static final String C_CATIDS                  = "catids";
   
   // JSON columns
   public static final String J_LID                     = "lid";
   /**
    * The title column is filled from the JSON key "location", and street_number below is filled
    * from "number".
    */
   public static final String J_TITLE                   = "location";
   public static final String J_LATITUDE                = "latitude";
   public static final String J_LONGITUDE               = "longitude";
   public static final String J_STREET                  = "street";
   public static final String J_STREET_NUMBER           = "number";
   public static final String J_ZIPCODE                 = "zipcode";
   public static final String J_CITY                    = "city";
   public static final String J_COUNTRY                 = "country";
   public static final String J_PHONE                   = "phone";
   public static final String J_DISTANCE                = "distance";
   public static final String J_DESCRIPTION             = "description";
   public static final String J_CATID                   = "catid";
   public static final String J_CATIDS                  = "catids";

   static final String TAG = "LocationsData";
   
   /**
    * Every method reassigns this before use, so it carries no state from one call to the next.
    */
   SQLiteDatabase db = null;
   private DbHelper dbHelper;
   
   // constructor
   public LocationsData(DbHelper dbHelper)
   {
      this.dbHelper = dbHelper;
   }
   
   /**
    * Uses the throwing JSON getters, so every key below must be present and convertible; one bad
    * value skips the whole row before the database is opened. String values are trimmed and
    * distance is kept as a double.
    */
   public void insert(JSONObject location)
   {
      ContentValues values = new ContentValues();
      try
      {
         values.put(C_LID, location.getString(J_LID).trim());
         values.put(C_TITLE, location.getString(J_TITLE).trim());
         // location coordinates are saved as fixed point integers to avoid rounding errors in sql statements
         values.put(C_LATITUDE, (int)(location.getDouble(J_LATITUDE) * 1E6));
         // The cast truncates toward zero rather than rounding: 52.5 is stored as 52500000 and
         // -4.25 as -4250000.
         values.put(C_LONGITUDE, (int)(location.getDouble(J_LONGITUDE) * 1E6));
         values.put(C_STREET, location.getString(J_STREET).trim());
         values.put(C_STREET_NUMBER, location.getString(J_STREET_NUMBER).trim());
         values.put(C_ZIPCODE, location.getString(J_ZIPCODE).trim());
         values.put(C_CITY, location.getString(J_CITY).trim());
         values.put(C_COUNTRY, location.getString(J_COUNTRY).trim());
         values.put(C_PHONE, location.getString(J_PHONE).trim());
         values.put(C_DISTANCE, location.getDouble(J_DISTANCE));
         values.put(C_DESCRIPTION, location.getString(J_DESCRIPTION).trim());
         values.put(C_CATID, location.getString(J_CATID).trim());
         // getJSONArray requires catids to be an array; an empty array yields the empty string.
         JSONArray cats_array = location.getJSONArray(J_CATIDS);
         String cats_str = "";
         // write IDs of assigned categories to database table as a comma separated list, each enclosed in []
         for(int i=0; i<cats_array.length();i++)
         {
            // The comma goes only between entries, so [3, 17] becomes "[3],[17]".
            if(i > 0)
            {
               cats_str += ",";
            }
            // The brackets let queryPins look for "[7]" without also hitting "[17]" or "[70]".
            cats_str += "[" + cats_array.getString(i) + "]";
         }
         values.put(C_CATIDS, cats_str);
      }
      catch (JSONException e)
      {
         // A missing or mistyped key leaves the row out.
         e.printStackTrace();
         return;
      }

      db = dbHelper.getWritableDatabase();

      // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint deletes the old row
      // before this one is inserted, so reloading a location overwrites it instead of failing.
      // Without a conflict this is a plain insert.
      db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
   }

   /**
    * Returns every column of every row, with no ordering.
    */
   public Cursor query()
   {
      db = dbHelper.getReadableDatabase();

      Cursor cursor = db.query(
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

   /**
    * A category_id of -1 returns all rows; any other value keeps only rows whose catids list
    * contains that ID.
    */
   public Cursor queryPins(int category_id)
   {
      db = dbHelper.getReadableDatabase();

      String[] columns = {
            C_ID,
            
            C_LID,
            C_CATID,
            C_CATIDS,
            
            C_TITLE,
            C_LATITUDE,
            C_LONGITUDE,
            
            C_STREET,
            C_STREET_NUMBER,
            C_ZIPCODE,
            C_CITY
      };
      
      Cursor cursor;
      if(category_id == -1)
      {
         cursor = db.query(TABLE, columns, null, null, null, null, null); 
      }
      else
      {
         String selection = C_CATIDS + " LIKE ?";
         // %% yields a literal %, so category 7 binds the LIKE pattern %[7]%, which matches
         // "[2],[7]" but not "[17]".
         String arg = String.format("%%[%d]%%", category_id);
         cursor = db.query(TABLE, columns, selection, new String[] {arg}, null, null, null); 
      }
      
      return cursor;
   }
   
   public Cursor queryPins()
   {
      return queryPins(-1);
   }

   /**
    * Binds lid as its decimal text against the lid column, which insert fills from the trimmed
    * JSON string.
    */
   public Cursor getDetails(int lid)
   {
      db = dbHelper.getReadableDatabase();

      String[] columns = {
            C_LID,
            C_CATID,
            C_CATIDS,
            
            C_TITLE,
            C_LATITUDE,
            C_LONGITUDE,

            C_STREET,
            C_STREET_NUMBER,
            C_ZIPCODE,
            C_CITY,
            C_PHONE,
            C_DISTANCE,
            C_DESCRIPTION
      };
      
      String selection = C_LID + " = ?";

      Cursor cursor = db.query(
            TABLE, 
            columns, 
            selection, 
            new String[] {String.valueOf(lid)}, 
            null, 
            null, 
            null
            ); 

      return cursor;
   }
   
   /**
    * Returns the Geo.distance from user_position to the closest stored location, or -1 when the
    * table is empty.
    */
   public double minDistance(Coordinates user_position)
   {
      db = dbHelper.getReadableDatabase();

      // Rows are ranked by the sum of squared latitude and longitude differences in millionths of
      // a degree; offsets of 1000 and 2000 give 5000000. Only the top row is then measured with
      // Geo.distance. Locale.US keeps the %d integers in ASCII digits whatever the device locale.
      String sql = String.format(Locale.US, 
            "SELECT " +
            "(%s-%d)*(%s-%d) + (%s-%d)*(%s-%d) as dist, " +
            "%s, " +
            "%s " +
            "FROM %s " +
            "ORDER BY dist", 
            C_LATITUDE, user_position.getLatitudeE6(), 
            C_LATITUDE, user_position.getLatitudeE6(), 
            C_LONGITUDE, user_position.getLongitudeE6(), 
            C_LONGITUDE, user_position.getLongitudeE6(), 
            C_LATITUDE, 
            C_LONGITUDE, 
            TABLE);
      
      Log.d(TAG, "SQL: " + sql);
      
      Cursor cursor = db.rawQuery(sql, null);
      
      double result;
      if(cursor.moveToFirst())
      {
         int latitude = cursor.getInt(cursor.getColumnIndex(C_LATITUDE));
         int longitude = cursor.getInt(cursor.getColumnIndex(C_LONGITUDE));
         // the columns hold millionths of a degree
         result = Geo.distance(user_position, Coordinates.fromE6(latitude, longitude));
      }
      else
      {
         result = -1;
      }
      // Closed here because only the computed number leaves the method.
      cursor.close();
      
      return result;
   }
   
   // delete all records from this table
   public void clear()
   {
      // Passing null as the where clause removes every row, while the table itself stays.
      db = dbHelper.getWritableDatabase();
      db.delete(TABLE, null, null);
   }
}
