package util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorrotia.erezmobile.DataManager;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "cpmaxxmobile.db";
    /**
     * Set again from DataManager.formId when a form opens (ClientLeadForms), so each form has its
     * own table; the DROP statement below keeps the name from when the class loaded.
     */
    public static String LEAD_FORM_TABLE_NAME = "lead_form_" + DataManager.formId;
    public static String TASK_TABLE_NAME = "tasks";
    /**
     * Must be filled before createLeadFormTable: the first name becomes the integer autoincrement
     * key and every other name a TEXT column.
     */
    public static ArrayList<String> COLUMN_NAME = new ArrayList<>();

    final private static String SQL_DELETE_ENTRIES_LEAD_FORM =
            "DROP TABLE IF EXISTS " + LEAD_FORM_TABLE_NAME;

    final private static String SQL_DELETE_ENTRIES_TASKS =
            "DROP TABLE IF EXISTS " + TASK_TABLE_NAME;

    /******
     * INSTANCE
     ******/

    private static DatabaseHelper mInstance = null;

    public static DatabaseHelper getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * Creates no tables. They only exist after createLeadFormTable or createTaskTable runs, so
     * after an upgrade they stay absent until those are called again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops only the lead form table named when the class loaded.
        db.execSQL(SQL_DELETE_ENTRIES_LEAD_FORM);
        db.execSQL(SQL_DELETE_ENTRIES_TASKS);
        onCreate(db);
    }

    public void createLeadFormTable(SQLiteDatabase db) {
        // With no column names, no table is created.
        if (COLUMN_NAME.size() == 0) {
            return;
        }
        String str = "";
        str = str + COLUMN_NAME.get(0) + " INTEGER" + " PRIMARY KEY AUTOINCREMENT,";
        // Stops before the last name so the final column is added without a trailing comma.
        // ["id","a","b"] gives "id INTEGER PRIMARY KEY AUTOINCREMENT,a TEXT,b TEXT"; ["id"] alone
        // gives the key column only.
        for (int i = 1; i < (COLUMN_NAME.size() - 1); i++) {
            str = str + COLUMN_NAME.get(i);
            str = str + " TEXT";
            str = str + ",";
        }
        if (COLUMN_NAME.size() > 1) {
            str = str + COLUMN_NAME.get(COLUMN_NAME.size() - 1) + " TEXT";
        } else {
            str = str.substring(0, str.length() - 1);
        }
        try {
            // IF NOT EXISTS keeps an existing table with its old columns even if COLUMN_NAME has
            // changed. SQL errors are only printed.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LEAD_FORM_TABLE_NAME + "(" + str + ");");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed task schema, created only if the table is absent. Errors are printed, not thrown.
     */
    public void createTaskTable(SQLiteDatabase db) {
        String str = "";
        try {
            str = str + "id" + " INTEGER" + " PRIMARY KEY AUTOINCREMENT,";
            str = str + "name" + " TEXT, ";
            str = str + "description" + " TEXT, ";
            str = str + "agent_id" + " TEXT, ";
            str = str + "type" + " TEXT, ";
            str = str + "priority" + " TEXT, ";
            str = str + "classification" + " TEXT, ";
            str = str + "pinned" + " BOOLEAN, ";
            str = str + "due_date" + " TEXT, ";
            str = str + "travel_type" + " TEXT, ";
            str = str + "client_id" + " TEXT, ";
            str = str + "group_id" + " TEXT, ";
            str = str + "reservation_id" + " TEXT, ";
            str = str + "sales_op_id" + " TEXT, ";
            str = str + "marketing_effort_id" + " TEXT, ";
            str = str + "vendor_coop_id" + " TEXT";
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TASK_TABLE_NAME + "(" + str + ");");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
