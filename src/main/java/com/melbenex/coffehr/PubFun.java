/*
 * Static helpers shared by the app: lenient number parsing with defaults, reading and writing
 * whole text files, fetching a URL into a string, downloading an APK and launching the system
 * installer, reading version info of the running app or of an APK archive, comparing dotted
 * version strings, and showing a date picker seeded from a year-month-day string. Almost every
 * method reports failure by returning an empty string, false or a caller-supplied default instead
 * of throwing. DownloadInstallApk returns the path of a saved .apk file, the same kind of path
 * that installApk and getOuterApkInfo take.
 */
package com.melbenex.coffehr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PubFun {
    /**
     * Returns defValue whenever str is not a plain int: "12a", "", an out-of-range value and null
     * all give defValue, because parseInt throws NumberFormatException for each of them.
     */
    static Integer StrToInt( String str, Integer defValue ) {
        try {
            return Integer.parseInt( str );
        } catch( NumberFormatException e ) {
        }
        return defValue;
    }
    /**
     * Long counterpart of StrToInt with the same fallback rule; null, empty or non-numeric text
     * yields defValue.
     */
    static Long StrToLong( String str, Long defValue ) {
        try {
            return Long.parseLong( str );
        } catch( NumberFormatException e ) {
        }
        return defValue;
    }

    /**
     * Returns true only when the write call finished without an IOException; bAppend true adds to
     * the end of the file, false replaces it. The writer is closed on both paths, and errors from
     * close are ignored.
     */
    public static Boolean write_string_to_file( String content, File file, Boolean bAppend ) {
        FileWriter writer = null;
        Boolean result = false;
        try {
            writer = new FileWriter( file, bAppend );
            writer.write( content );
            result = true;
        } catch( IOException e ) {
        }
        if( writer != null ) {
            try {
                writer.close( );
            } catch( IOException e ) {
            }
        }
        return result;
    }
    /**
     * Sizes the buffer from available() and fills it with a single read, then decodes it with the
     * platform default charset. A missing or unreadable file gives "".
     */
    public static String read_string_from_file( File file ) {
        FileInputStream input = null;
        String result = "";
        try {
            input = new FileInputStream( file );
            byte[ ] buffer =  new byte[ input.available( ) ];
            input.read( buffer );
            result = new String( buffer );
        } catch( IOException e ) {
        }
        if( input != null ) {
            try {
                input.close( );
            } catch( IOException e ) {
            }
        }
        return result;
    }
    /**
     * Tries up to times reads, 100 ms apart, and returns the first non-empty text. A file of
     * length 0 (which includes a missing file) or a times of 0 or less returns "" at once;
     * interrupts are swallowed, so the loop keeps going.
     */
    public static String read_string_from_file_try( File file, int times ) {
        String str = "";
        if( file.length( ) > 0 ) {
            for (int i = 0; i < times; i ++ ) {
                str = read_string_from_file(file);
                if (str.length() > 0)
                    return str;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        return str;
    }
    /**
     * 获取当前程序的版本号
     */
    public static String getVersionName( Context ctx ) {
        //获取packagemanager的实例
        PackageManager packageManager = ctx.getPackageManager( );
        // Looks up the running app's own package; "" is returned only if that lookup throws
        // NameNotFoundException.
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo( ctx.getPackageName( ), 0 );
            return packInfo.versionName;
        } catch( PackageManager.NameNotFoundException e ) {
        }
        return "";
    }

    /**
     * On Android 8+, when the app may not request installs, it opens the unknown-sources settings
     * page with request code 2, but only if ctx is an Activity; either way execution carries on
     * and the installer is launched straight away.
     */
    public static void installApk( String path, Context ctx ) {
        File file = new File( path );
        Intent intent;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            if( !ctx.getPackageManager( ).canRequestPackageInstalls( ) ) {
                Uri packageURI = Uri.parse( "package:" + ctx.getPackageName( ) );
                Intent intent1 = new Intent( Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI );
                if( ctx instanceof Activity )
                    ( ( Activity )ctx ).startActivityForResult( intent1, 2 );
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) { //判读版本是否在7.0以上
            //provider authorities
            Uri apkUri = FileProvider.getUriForFile( ctx, "com.melbenex.coffehr.fileProvider", file );
            //Granting Temporary Permissions to a URI
            intent = new Intent( Intent.ACTION_INSTALL_PACKAGE );
            intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            intent.setData( apkUri );
            // setDataAndType replaces the data set on the previous line and adds the APK MIME
            // type; setFlags above replaces all flags, leaving only the read grant.
            intent.setDataAndType( apkUri, "application/vnd.android.package-archive" );
        } else {
            intent = new Intent( Intent.ACTION_VIEW );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.setDataAndType( Uri.fromFile( file ), "application/vnd.android.package-archive" );
        }
        ctx.startActivity( intent );
    }
    /**
     * Streams the body into "<store_name>.~apk" in the app's external files dir, deletes any old
     * "<store_name>.apk" and renames the temp file to it, so an unfinished download never carries
     * the final name. For example, store_name "coffehr" writes ".../coffehr.~apk" and then
     * ".../coffehr.apk". Returns that final path after an HTTP 200, or "" on any other status or
     * exception.
     */
    public static String DownloadInstallApk( String url, String store_name, Context ctx ) {
        String result = "";
        File dir = ctx.getExternalFilesDir( null );
        // With no external storage the directory path becomes "", so the temp file name turns into
        // "/<store_name>.~apk".
        String path = dir == null ? "" : dir.getAbsolutePath( );
        File file = new File( path );
        if( !file.exists( ) )
            file.mkdir( );
        String fstore_tmp = path + "/" + store_name + ".~apk";
        HttpGet httpGet = new HttpGet( url );
        try {
            HttpResponse response = new DefaultHttpClient( ).execute( httpGet );
            if( response.getStatusLine( ).getStatusCode( ) == HttpStatus.SC_OK ) {
                InputStream input = response.getEntity( ).getContent( );
                FileOutputStream file_out = new FileOutputStream( fstore_tmp );
                byte buffer[] = new byte[ 8192 ];
                int length;
                while( ( length = input.read( buffer ) ) != -1 ) {
                    file_out.write( buffer, 0, length );
                }
                file_out.close( );
                input.close( );
                result = path + "/" + store_name + ".apk";
                file = new File( result );
                if( file.exists( ) )
                    file.delete( );
                file = new File( fstore_tmp );
                file.renameTo( new File( result ) );
            }
        } catch( Exception e ) {
        }
        return result;
    }

    /**
     * Buffers the whole body in memory and decodes it as UTF-8 whatever Content-Type says; a
     * non-200 status, any exception or an empty body gives "".
     */
    public static String WWW_get_string( String url ) {
        String result = "";
        HttpGet httpGet = new HttpGet( url );
        try {
            HttpResponse response = new DefaultHttpClient( ).execute( httpGet );
            if( response.getStatusLine( ).getStatusCode( ) == HttpStatus.SC_OK ) {
                InputStream input = response.getEntity( ).getContent( );
                byte buffer[] = new byte[ 8192 ];
                int length;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
                while( ( length = input.read( buffer ) ) != -1 ) {
                    bytes.write( buffer, 0, length );
                }
                input.close( );
                result = bytes.toString( "UTF-8" );
            }
        } catch( Exception e ) {
        }
        return result;
    }

    /**
     * Parses an APK archive without installing it and returns "versionName|packageName", such as
     * "1.0.5|com.melbenex.coffehr"; "" if the archive cannot be parsed.
     */
    public static String getOuterApkInfo( String filename, Context ctx ) {
        PackageManager PM = ctx.getPackageManager( );
        PackageInfo info = PM.getPackageArchiveInfo( filename, PackageManager.GET_ACTIVITIES );
        if( info != null ) {
            ApplicationInfo app_info = info.applicationInfo;
            app_info.sourceDir = filename;
            app_info.publicSourceDir = filename;
            String packageName = app_info.packageName;
            return String.format("%s|%s", info.versionName, packageName );
        } else
            return "";
    }
    /**
     * Returns 1, -1 or 0. Dot-separated segments are compared as numbers, and a non-numeric
     * segment counts as 0: "1.10" vs "1.9" gives 1, "1.2" vs "1.2.0" gives 0.
     */
    public static int compareVersion(String version1, String version2) {
        if (version1.equals(version2)) {
            return 0;
        }
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        int diff = 0;
        int index = 0;
        int minLen = Math.min(version1Array.length, version2Array.length);

        // On exit, index points at the first differing segment, or at minLen when the shared
        // prefix is equal.
        for (; index < minLen; index++) {
            diff = StrToInt(version1Array[index], 0) - StrToInt(version2Array[index], 0);
            if (diff != 0) {
                break;
            }
        }
        if (diff == 0) {
            for (int i = index; i < version1Array.length; i++) {
                if (StrToInt(version1Array[i], 0) > 0) {
                    return 1;
                }
            }
            for (int i = index; i < version2Array.length; i++) {
                if (StrToInt(version2Array[i], 0) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * datestr must be non-null, since length() runs outside the try. The year is the text before
     * the first hyphen, the day the text after the last one, and the month the text between them
     * minus 1 (so "7" becomes Calendar month 6), because DatePickerDialog takes 0-based months. An
     * empty string, a string with one hyphen (substring then throws) or any unparsable part falls
     * back to today.
     */
    static void showDatePickDialog(Context ctx, DatePickerDialog.OnDateSetListener onDate, String datestr ) {
        int y, m, d;
        Calendar c = Calendar.getInstance(  );
        if( datestr.length( ) == 0 ) {
            y = c.get( Calendar.YEAR );
            m = c.get( Calendar.MONTH );
            d = c.get( Calendar.DAY_OF_MONTH );
        } else {
            try {
                y = Integer.parseInt( datestr.substring( 0, datestr.indexOf( "-" ) ) );
                m = Integer.parseInt( datestr.substring( datestr.indexOf( "-" ) + 1, datestr.lastIndexOf( "-" ) ) ) - 1;
                d = Integer.parseInt( datestr.substring( datestr.lastIndexOf( "-" ) + 1, datestr.length( ) ) );
            } catch( Exception e ) {
                y = c.get( Calendar.YEAR );
                m = c.get( Calendar.MONTH );
                d = c.get( Calendar.DAY_OF_MONTH );
            }
        }
        DatePickerDialog dp = new DatePickerDialog( ctx, AlertDialog.THEME_HOLO_LIGHT, onDate, y, m, d );
        dp.show( );
    }

    static void disableWarnning( boolean debugmode ) {
    }

}
