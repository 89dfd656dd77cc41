/*
 * Owns the app's single SQLite database file, which has an articles table and a price table.
 * getInstance keeps one helper per process. The first open of the file runs onCreate, which makes
 * both tables and fills the price table from a raw CSV resource in one pass. Only the price rows
 * are written here. A version change drops both tables and rebuilds them, which empties the
 * articles and reloads the prices.
 */
package com.daldatix.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's one database: the stored feed articles and the simulator's price series, which is
 * loaded from res/raw/currency_rates.csv when the database is created.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "daldatix.db";
    private static final int DATABASE_VERSION = 1;
    private static AppDatabaseHelper instance;
    private final Context context;

    private AppDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized AppDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Holding the application context rather than the caller's keeps the shared helper
            // independent of whichever component asked first.
            instance = new AppDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ArticlesTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_article INTEGER, title TEXT, content TEXT)");
        db.execSQL("CREATE TABLE CurrencyTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "first_currency TEXT, second_currency TEXT, val_value REAL)");
        loadRates(db);
    }

    /**
     * Each CSV line after the header is first_currency,second_currency,val_value.
     */
    private void loadRates(SQLiteDatabase db) {
        // One compiled statement is rebound and executed for every row instead of building SQL per
        // line.
        SQLiteStatement insert = db.compileStatement(
                "INSERT INTO CurrencyTable (first_currency, second_currency, val_value) VALUES (?, ?, ?)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.currency_rates), "UTF-8"))) {
            // Discards the header line; an empty resource leaves the table empty.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                // split drops trailing empty fields, so "EUR,USD," yields two parts and is
                // skipped, as is any line with four fields.
                String[] parts = line.split(",");
                if (parts.length != 3) continue;
                insert.bindString(1, parts[0]);
                insert.bindString(2, parts[1]);
                insert.bindDouble(3, Double.parseDouble(parts[2]));
                insert.executeInsert();
            }
        } catch (IOException e) {
            // A read failure leaves onCreate as an unchecked exception, so the open that triggered
            // onCreate fails.
            throw new IllegalStateException("Cannot read the price series", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS ArticlesTable");
        db.execSQL("DROP TABLE IF EXISTS CurrencyTable");
        onCreate(db);
    }
}
