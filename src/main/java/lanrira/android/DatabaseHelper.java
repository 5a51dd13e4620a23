package lanrira.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved accounts (gateway) and the remote desktop hosts of each account (rdpuser, whose
 * columns follow the order of rdpconnect's insert).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table gateway(gatewayip varchar(64), username varchar(64), password varchar(128), login_auto integer default 0)");
		db.execSQL("create table rdpuser(gatewayip varchar(64), user varchar(64), nickname varchar(64), host varchar(64), username varchar(64), user_pwd varchar(64), resolution varchar(8))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
