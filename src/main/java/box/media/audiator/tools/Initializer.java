package box.media.audiator.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import box.media.audiator.model.Track;

/**
 * The tracks database. A row's state is 1 while the track waits in the convert queue, 0 once it
 * was converted and negative when converting failed.
 */
public class Initializer extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tracks.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TRACKS = "tracks";
    private static final String ORDER_BY = "ordre, _id";

    public Initializer(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // duration and boost are REAL, so getString returns text that Double.valueOf parses.
        db.execSQL("CREATE TABLE " + TABLE_TRACKS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "pathOld TEXT, "
                + "pathNew TEXT, "
                + "artist TEXT, "
                + "composer TEXT, "
                + "album TEXT, "
                + "albumId INTEGER, "
                + "duration REAL, "
                + "boost REAL, "
                + "flt INTEGER, "
                + "state INTEGER, "
                + "conf_vol INTEGER, "
                + "conf_flt INTEGER, "
                + "conf_ext INTEGER, "
                + "ordre INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one schema version exists.
    }

    /**
     * Opens the database, which creates it on first use.
     */
    public void init() {
        getWritableDatabase();
    }

    public long insertTrack(Track track) {
        return getWritableDatabase().insert(TABLE_TRACKS, null, toValues(track));
    }

    public int updateTrack(Track track) {
        return getWritableDatabase().update(TABLE_TRACKS, toValues(track), "_id = ?",
                new String[]{String.valueOf(track.id)});
    }

    public int deleteTrack(Track track) {
        return getWritableDatabase().delete(TABLE_TRACKS, "_id = ?",
                new String[]{String.valueOf(track.id)});
    }

    /**
     * The queued tracks. The caller owns the returned cursor.
     */
    public Cursor queryConvertedTracks() {
        return getReadableDatabase().query(TABLE_TRACKS, null, "state = ?",
                new String[]{"1"}, null, null, ORDER_BY);
    }

    /**
     * Every track that left the queue, converted or failed. The caller owns the returned cursor.
     */
    public Cursor queryBoostedTracks() {
        return getReadableDatabase().query(TABLE_TRACKS, null, "state <> ?",
                new String[]{"1"}, null, null, ORDER_BY);
    }

    private ContentValues toValues(Track track) {
        ContentValues values = new ContentValues();
        values.put("pathOld", track.originalPath);
        values.put("pathNew", track.outputPath);
        values.put("artist", track.artist);
        values.put("composer", track.composer);
        values.put("album", track.album);
        values.put("albumId", track.albumId);
        values.put("duration", track.duration);
        values.put("boost", track.boost);
        values.put("flt", track.filterEnabled ? 1 : 0);
        values.put("state", track.state);
        values.put("conf_vol", track.options.volume);
        values.put("conf_flt", track.options.filterEnabled ? 1 : 0);
        values.put("conf_ext", track.options.extensionIndex);
        values.put("ordre", track.order);
        return values;
    }
}
