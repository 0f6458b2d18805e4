/*
 * Models one audio file to be boosted or converted: its source and output paths, extensions, tag
 * metadata, boost value and encoding options. A track is built either from a file path, which
 * reads tags with MediaMetadataRetriever and generates an output name, or from the string values
 * of a stored row. loadBoostedTracks and loadConvertedTracks refill two shared static lists from
 * cursors supplied by _INDEX_APPLICATION.initializer. The instance methods insert, update and
 * delete through that same initializer. Tracks sort by file name.
 */
package box.media.audiator.model;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import box.media.audiator.audio.mp3.video.convert._INDEX_ACTIVITY;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;
import box.media.audiator.tools.AudioFormats;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class Track implements Comparable{
    /**
     * The load methods clear these lists first and return these same objects, so a reference a
     * caller holds changes on the next load.
     */
    public static ArrayList<Track> boostedTracks = new ArrayList<>();
    public static ArrayList<Track> convertedTracks = new ArrayList<>();
    public String originalPath;
    public String outputPath;
    public String originalExtension;
    public String outputExtension;
    public String fileName;
    public String outputFileName;
    public String artist;
    public String album;
    /**
     * Milliseconds, as the duration tag gives them; formatDuration divides by 1000.
     */
    public double duration;
    public int state;
    public Double boost;
    public boolean filterEnabled;
    public int order;
    public long albumId;
    public int id;
    public String composer;
    public EncodingOptions options;

    /**
     * Sets every string field to empty rather than null and creates fresh EncodingOptions. Both
     * other constructors call this first, so options is set after any construction.
     */
    public Track(){
        originalPath = "";
        outputPath = "";
        originalExtension = "";
        outputExtension = "";
        fileName = "";
        outputFileName = "";
        artist = "";
        album = "";
        order = 1;
        albumId = 0;
        composer = "";
        duration = 0.0;
        state = 0;
        boost = 1.0;
        filterEnabled = true;
        options = new EncodingOptions();
    }

    /**
     * Builds a track for a file on disk with state 1. Tag reading failures are logged, and any
     * field not yet read keeps the value set above.
     */
    public Track(String queriedPath,int queriedOrder){
        this();
        originalPath = queriedPath;
        // Keeps the text after the last separator. With no separator, lastIndexOf gives -1 and the
        // whole path is kept.
        fileName = queriedPath.substring(queriedPath.lastIndexOf(File.separator) + 1);
        duration = 0.0;
        boost = 1.0;
        state = 1;
        order = queriedOrder;
        artist = "Boostor";
        album = "Boostor";
        // For /music/song.mp3 this gives mp3. For /music/song. it gives an empty string, and
        // outputExtension falls back to mp3.
        originalExtension = queriedPath.substring(queriedPath.lastIndexOf(".") + 1);
        outputExtension = originalExtension.length() > 0 ? originalExtension : "mp3";
        // The generated name takes its extension from options.extensionIndex, which is 0 here, not
        // from outputExtension.
        generateOutputName();
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try{
            File file = new File(queriedPath);
            Uri uri = Uri.fromFile(file);
            media.setDataSource(_INDEX_ACTIVITY.instance, uri);
            // artist receives the title tag. A missing tag yields null, and Double.valueOf then
            // throws. Because artist and album are assigned first, they keep what was read while
            // duration stays 0.0.
            artist =  media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album =  media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            duration = Double.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }catch (Exception e){
            Log.e("musica","corrupted file: " + originalPath);
        }finally {
            // The retriever holds native resources until it is released.
            try{ media.release(); }catch (Exception e){ e.printStackTrace(); }
        }
    }

    /**
     * Rebuilds a track from the column strings read by the load methods. Each Integer.valueOf or
     * Double.valueOf throws on a null or non-numeric string, and nothing here catches it.
     */
    public Track(String sid,
                 String spathOld,
                 String spathNew,
                 String sartist,
                 String scomposer,
                 String salbum,
                 long sidAlbum,
                 String sduration,
                 String sboost,
                 String sflt,
                 String sstate,
                 String svol,
                 String sstatus,
                 String sext,
                 String sOrdre){
        this();
        id = Integer.valueOf(sid);
        originalPath = spathOld;
        outputPath = spathNew;
        originalExtension = spathOld.substring( spathOld.lastIndexOf(".") + 1);
        // Extensions and file names are derived from the stored paths, not read from columns of
        // their own.
        outputExtension = spathNew.substring( spathNew.lastIndexOf(".") + 1);
        artist = sartist;
        composer = scomposer;
        album = salbum;
        albumId = sidAlbum;
        duration = Double.valueOf(sduration);
        boost = Double.valueOf(sboost);
        // Stored as an integer flag like conf_flt; only 1 turns the filter on.
        filterEnabled = Integer.valueOf(sflt) == 1;
        state = Integer.valueOf(sstate);
        order = Integer.valueOf(sOrdre);
        fileName = spathOld.substring( spathOld.lastIndexOf(File.separator) + 1);
        outputFileName = spathNew.substring( spathNew.lastIndexOf(File.separator) + 1);
        options.volume =  Integer.valueOf(svol);
        // The two flags come from different columns: filterEnabled from flt, and
        // options.filterEnabled from conf_flt.
        options.filterEnabled =  Integer.valueOf(sstatus) == 1;
        options.extensionIndex =  Integer.valueOf(sext);
    }

    /**
     * Formats the duration as mm:ss, with an hours prefix only when hours are non-zero. For
     * example, 3725000 ms gives 3725 s and 62 minutes, so 1 hour, 2 minutes and 5 seconds, shown
     * as 1:02:05.
     */
    public String formatDuration() {
        int seconds = (int) (duration / 1000);
        // Anything under a second, including the 0.0 default, shows as 00:01.
        if (seconds < 1) {
            seconds = 1;
        }
        int minutes = seconds / 60;
        int hours = minutes / 60;
        minutes %= 60;
        seconds %= 60;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(hours > 0 ? hours + ":" : "");
        stringBuilder.append(String.format(Locale.FRANCE, "%02d", minutes));
        stringBuilder.append(":");
        stringBuilder.append(String.format(Locale.FRANCE, "%02d", seconds));
        return stringBuilder.toString();
    }

    public void removeFromDatabase() {
        _INDEX_APPLICATION.initializer.deleteTrack(this);
    }

    /**
     * Joins the base name, an underscore, randomString(fileName, 3) and the extension at
     * options.extensionIndex. The stored output folder is prefixed by plain concatenation, so it
     * must end with a separator. For example, song.mp3 becomes song_, then the random part, then
     * the chosen extension.
     */
    public void generateOutputName() {
        try {
            outputFileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_" + _INDEX_APPLICATION.randomString(fileName, 3) + "." + AudioFormats.extensions[options.extensionIndex];
            outputPath = _INDEX_APPLICATION.storage.getOutputFolder() + outputFileName;
        } catch (Exception e) {
            e.printStackTrace();
            // A fileName without a dot makes substring(0, -1) throw, so here the whole name serves
            // as the base.
            outputFileName = fileName + "_" + _INDEX_APPLICATION.randomString(fileName, 3) + "." + AudioFormats.extensions[options.extensionIndex];
            outputPath = _INDEX_APPLICATION.storage.getOutputFolder() + outputFileName;
        }
    }

    /**
     * Rebuilds boostedTracks with one Track per row of the boosted-tracks cursor. Both load
     * methods are static synchronized, so they share the class lock and never run at once.
     */
    public static synchronized ArrayList<Track> loadBoostedTracks() {

        String sid = "";
        String spathOld = "";
        String spathNew = "";
        String sartist = "";
        String scomposer = "";
        String salbum = "";
        long sidAlbum = 0;
        String sduration = "";
        String sboost = "";
        // Declared outside the loop. If reading flt or conf_flt throws, the previous row's value
        // is reused, or "1" for the first row.
        String sflt = "1";
        String sstate = "";
        String svol = "";
        String sstatus = "1";
        String sext = "";
        String sOrdre = "";
        boostedTracks.clear();
        Track t;

        Cursor c = _INDEX_APPLICATION.initializer.queryBoostedTracks();
        // A null or empty cursor leaves the list empty.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {

                sid = String.valueOf(c.getInt(c.getColumnIndex("_id")));
                // Read with getDouble, then parsed back into a Double by the Track constructor.
                sboost = String.valueOf(c.getDouble(c.getColumnIndex("boost")));
                try {
                    sflt = String.valueOf(c.getInt(c.getColumnIndex("flt")));
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Parsed and printed again, so a stored 240000 reaches the constructor as
                // 240000.0.
                sduration = String.valueOf(Double.valueOf(c.getString(c.getColumnIndex("duration"))));
                spathOld = c.getString(c.getColumnIndex("pathOld"));
                spathNew = c.getString(c.getColumnIndex("pathNew"));
                salbum = c.getString(c.getColumnIndex("album"));
                sidAlbum = c.getLong(c.getColumnIndex("albumId"));
                sstate= c.getString(c.getColumnIndex("state"));
                svol= c.getString(c.getColumnIndex("conf_vol"));
                try {
                    sstatus= c.getString(c.getColumnIndex("conf_flt"));
                }catch (Exception e){
                    e.printStackTrace();
                }
                sOrdre= c.getString(c.getColumnIndex("ordre"));
                sartist= c.getString(c.getColumnIndex("artist"));
                scomposer= c.getString(c.getColumnIndex("composer"));
                sext= c.getString(c.getColumnIndex("conf_ext"));

                t = new Track(sid,
                        spathOld,
                        spathNew,
                        sartist,
                        scomposer,
                        salbum,
                        sidAlbum,
                        sduration,
                        sboost,
                        sflt,
                        sstate,
                        svol,
                        sstatus,
                        sext,
                        sOrdre);

                boostedTracks.add(t);
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        // Returns the static list itself, not a copy.
        return boostedTracks;
    }
    /**
     * Mirrors loadBoostedTracks for the converted-tracks cursor and convertedTracks, with the same
     * column reads and fallbacks.
     */
    public static synchronized ArrayList<Track> loadConvertedTracks() {

        String sid = "";
        String spathOld = "";
        String spathNew = "";
        String sartist = "";
        String scomposer = "";
        String salbum = "";
        long sidAlbum = 0;
        String sduration = "";
        String sboost = "";
        String sflt = "1";
        String sstate = "";
        String svol = "";
        String sstatus = "1";
        String sext = "";
        String sOrdre = "";
        convertedTracks.clear();
        Track t;

        Cursor c = _INDEX_APPLICATION.initializer.queryConvertedTracks();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {

                sid = String.valueOf(c.getInt(c.getColumnIndex("_id")));
                sboost = String.valueOf(c.getDouble(c.getColumnIndex("boost")));
                try {
                    sflt = String.valueOf(c.getInt(c.getColumnIndex("flt")));
                }catch (Exception e){
                    e.printStackTrace();
                }
                sduration = String.valueOf(Double.valueOf(c.getString(c.getColumnIndex("duration"))));
                spathOld = c.getString(c.getColumnIndex("pathOld"));
                spathNew = c.getString(c.getColumnIndex("pathNew"));
                salbum = c.getString(c.getColumnIndex("album"));
                sidAlbum = c.getLong(c.getColumnIndex("albumId"));
                sstate = c.getString(c.getColumnIndex("state"));
                svol = c.getString(c.getColumnIndex("conf_vol"));
                try {
                    sstatus = c.getString(c.getColumnIndex("conf_flt"));
                }catch (Exception e){
                    e.printStackTrace();
                }
                sext = c.getString(c.getColumnIndex("conf_ext"));
                sOrdre = c.getString(c.getColumnIndex("ordre"));
                sartist = c.getString(c.getColumnIndex("artist"));
                scomposer = c.getString(c.getColumnIndex("composer"));
                t = new Track(sid,
                        spathOld,
                        spathNew,
                        sartist,
                        scomposer,
                        salbum,
                        sidAlbum,
                        sduration,
                        sboost,
                        sflt,
                        sstate,
                        svol,
                        sstatus,
                        sext,
                        sOrdre);
                convertedTracks.add(t);
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return convertedTracks;
    }

    /**
     * Debug text; the first four labels follow each other with no separator.
     */
    public String toString(){
        return "PathOld:" + originalPath
                + "PathNew:" + outputPath
                + "extOld:" + originalExtension
                + "extNew:" + outputExtension
                + "\nArtist:" + artist
                + "\nDURATION:" + duration
                + "\nBOOST:" + boost;
    }

    /**
     * Rereads tags from the output file, not the source. It then writes the track to the database
     * whether or not reading succeeded. On failure, fields assigned before the throw keep the new
     * values and the rest keep their old ones.
     */
    public void refreshMetadata() {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try{
            File file = new File(outputPath);
            Uri uri = Uri.fromFile(file);
            media.setDataSource(_INDEX_ACTIVITY.instance, uri);
            artist =  media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album =  media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            duration = Double.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }catch (Exception e){
            Log.e("musica","corrupted file: " + originalPath);
        }finally {
            // The retriever holds native resources until it is released.
            try{ media.release(); }catch (Exception e){ e.printStackTrace(); }
        }
        Log.e("SIZE COMMITED LINE",">" + _INDEX_APPLICATION.initializer.updateTrack(this));
    }
    public void updateInDatabase() {
        Log.e("SIZE COMMITED LINE",">" + _INDEX_APPLICATION.initializer.updateTrack(this));
    }

    public void insertIntoDatabase() {
        // The long row id from insertTrack is narrowed to int.
        id = (int)_INDEX_APPLICATION.initializer.insertTrack(this);
        Log.e("INSERTED ID", ">" + id);
    }

    /**
     * Case-sensitive String comparison, so B.mp3 sorts before a.mp3 because uppercase letters have
     * lower code points.
     */
    public int compareByName(Track t){
        return this.fileName.compareTo(t.fileName);
    }

    /**
     * Raw Comparable, so passing anything that is not a Track throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByName((Track)o);
    }
}
