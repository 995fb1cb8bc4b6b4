/*
 * Drives MainActivity end to end under Robolectric against stubs/backoffice.py, a Python server
 * launched on port 8088 before each test and killed after it. The server serves files from a fresh
 * temporary folder. Tests start the activity and wait until the goods grid is filled. They then
 * tap goods, confirm removal dialogs and press pay or settings, and read the textMoney text, item
 * counts and toasts. Every network step goes through waitFor, which alternates sleeping with
 * idling the main looper. setting.txt persists within a test, so a second activity started later
 * sees what the first saved.
 */
package com.melbenex.coffehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbenex.coffehr.http.HttpGetPost;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app against the back-office stand-in, stubs/backoffice.py, started anew for each test. */
@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder( );
    private Process stub;

    /** Starts the stand-in on port 8088 (the app's server_url), serving version and coffehr.apk from dir. */
    static Process startStub( File dir ) throws Exception {
        // Output and errors are appended to target/stub.log, so one log collects every run.
        Process p = new ProcessBuilder( "python3", "stubs/backoffice.py", "8088", dir.getPath( ) ).redirectErrorStream( true )
                .redirectOutput( ProcessBuilder.Redirect.appendTo( new File( "target/stub.log" ) ) ).start( );
        // Polls up to 200 times, 25 ms apart (about five seconds), and returns as soon as a TCP
        // connect to 8088 succeeds; try-with-resources closes the probe socket at once.
        for( int i = 0; i < 200; i ++ ) {
            try( Socket s = new Socket( "localhost", 8088 ) ) {
                return p;
            } catch( IOException e ) {
                Thread.sleep( 25 );
            }
        }
        throw new IllegalStateException( "stubs/backoffice.py did not start" );
    }

    /** Lets HttpGetPost's background thread and then the main looper run until done holds. */
    static void waitFor( BooleanSupplier done ) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds. The final assert turns a timeout into a
        // test failure instead of a silent return.
        for( int i = 0; i < 400 && !done.getAsBoolean( ); i ++ ) {
            Thread.sleep( 25 );
            shadowOf( Looper.getMainLooper( ) ).idle( );
        }
        assertTrue( done.getAsBoolean( ) );
    }

    static MainActivity start( int goods ) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup( ).get( );
        // Besides the goods count, it waits for laid-out children, because tap and count reach
        // items through getChildAt.
        waitFor( ( ) -> main.gd1.getAdapter( ) != null && main.gd1.getAdapter( ).getCount( ) == goods && main.gd1.getChildCount( ) > 0 );
        return main;
    }

    @Before
    public void startStub( ) throws Exception {
        // Each test gets a fresh folder, so files written by one test, such as version, do not
        // carry over into the next.
        stub = startStub( folder.getRoot( ) );
    }

    @After
    public void stopStub( ) throws InterruptedException {
        // Waiting for the process to exit lets the next test's server bind port 8088 again.
        stub.destroy( );
        stub.waitFor( );
    }

    static String shown( MainActivity main ) {
        // textMoney shows either the running total or lsh, depending on which redraw ran last.
        return ( ( TextView )main.findViewById( R.id.textMoney ) ).getText( ).toString( );
    }

    private static String count( MainActivity main, int child ) {
        return ( ( TextView )main.gd1.getChildAt( child ).findViewById( R.id.buttonNum ) ).getText( ).toString( );
    }

    static void tap( MainActivity main, int child ) {
        // Clicking the picture adds one of that item, as the counts in the tests show.
        main.gd1.getChildAt( child ).findViewById( R.id.imageView ).performClick( );
    }

    private static void takeOne( MainActivity main, int child ) {
        // Clicking the count opens a confirm dialog. The positive button takes one off, and idling
        // runs the resulting redraw.
        main.gd1.getChildAt( child ).findViewById( R.id.buttonNum ).performClick( );
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog( );
        assertEquals( "数量要减1吗？", shadowOf( dialog ).getMessage( ).toString( ) );
        dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick( );
        shadowOf( Looper.getMainLooper( ) ).idle( );
    }

    private static void toast( String text ) throws InterruptedException {
        waitFor( ( ) -> text.equals( ShadowToast.getTextOfLatestToast( ) ) );
    }

    @Test
    public void startLoadsTheShopsGoodsWithTheirPictures( ) throws Exception {
        // A fresh settings file gives lsh 10000001, and the shop name comes from the goods reply.
        MainActivity main = start( 13 );
        assertEquals( "流水号: 10000001", shown( main ) );
        assertEquals( "人民路店", main.shopname );
        // One expected drawable for each goods index; the last two goods share ic_coffe0.
        int[ ] pictures = { R.drawable.ic_milk_big, R.drawable.ic_egg, R.drawable.ic_coffe2_small, R.drawable.ic_coffe2_mid,
                R.drawable.ic_coffe2_big, R.drawable.ic_coffe1_small, R.drawable.ic_coffe1_mid, R.drawable.ic_coffe1_big,
                R.drawable.ic_coffe_us_small, R.drawable.ic_coffe_us_mid, R.drawable.ic_coffe_us_big, R.drawable.ic_coffe0,
                R.drawable.ic_coffe0 };
        for( int i = 0; i < pictures.length; i ++ ) {
            ImageView picture = main.gd1.getAdapter( ).getView( i, null, main.gd1 ).findViewById( R.id.imageView );
            assertEquals( "goods " + i, pictures[ i ], shadowOf( picture.getDrawable( ) ).getCreatedFromResId( ) );
        }
    }

    @Test
    public void tapsAddOneAndTheDialogTakesOneOff( ) throws Exception {
        MainActivity main = start( 13 );
        tap( main, 0 );
        tap( main, 0 );
        tap( main, 1 );
        assertEquals( "2", count( main, 0 ) );
        // Two of goods 0 and one of goods 1 total 19.50. Taking one of goods 0 off gives 11.50, so
        // goods 0 costs 8.00 and goods 1 costs 3.50.
        assertEquals( "合计: 19.50", shown( main ) );
        takeOne( main, 0 );
        assertEquals( "1", count( main, 0 ) );
        assertEquals( "合计: 11.50", shown( main ) );
        takeOne( main, 0 );
        takeOne( main, 1 );
        assertEquals( "0", count( main, 1 ) );
        // Once every count is back at zero, the view returns to lsh rather than a zero total.
        assertEquals( "流水号: 10000001", shown( main ) );
        // Taking one off at zero leaves the count at zero.
        takeOne( main, 1 );
        assertEquals( "0", count( main, 1 ) );
        assertEquals( "流水号: 10000001", shown( main ) );
    }

    @Test
    public void settlingPostsTheBill( ) throws Exception {
        MainActivity main = start( 13 );
        // Paying with nothing ordered sends nothing: after a fixed 300 ms wait no toast has
        // appeared.
        main.findViewById( R.id.btnPay ).performClick( );
        Thread.sleep( 300 );
        shadowOf( Looper.getMainLooper( ) ).idle( );
        assertNull( ShadowToast.getLatestToast( ) );

        tap( main, 0 );
        tap( main, 0 );
        tap( main, 2 );
        main.findViewById( R.id.btnPay ).performClick( );
        // A successful post advances lsh by one and clears the counts.
        waitFor( ( ) -> shown( main ).equals( "流水号: 10000002" ) );
        assertEquals( "0", count( main, 0 ) );
        assertEquals( "0", count( main, 2 ) );
        assertNull( ShadowToast.getLatestToast( ) );

        // Rewinding lsh to a number already used makes the server refuse the bill. The toast
        // carries that number, and lsh stays unchanged.
        main.lsh = 10000001;
        tap( main, 1 );
        main.findViewById( R.id.btnPay ).performClick( );
        toast( "流水号已用过: 10000001" );
        assertEquals( "流水号: 10000001", shown( main ) );
    }

    @Test
    public void serverFaultsShowTheirMessage( ) throws Exception {
        // version now holds {} instead of a version number. Fetching it through HttpGetPost gives
        // the upload exception toast and leaves lsh alone.
        Files.write( new File( folder.getRoot( ), "version" ).toPath( ), "{}".getBytes( ) );
        MainActivity main = start( 13 );
        new HttpGetPost( main, main.getString( R.string.server_url ) + "version", null ).execute( );
        toast( "上传时发生异常" );
        assertEquals( "流水号: 10000001", shown( main ) );
        // An unknown path gives the network toast with status 404.
        new HttpGetPost( main, main.getString( R.string.server_url ) + "nothing", null ).execute( );
        toast( "网络出错:404" );
        // With the server stopped, paying fails at the connection and shows the same exception
        // toast.
        stopStub( );
        tap( main, 0 );
        main.findViewById( R.id.btnPay ).performClick( );
        toast( "上传时发生异常" );
        // Restarted so that the @After stopStub has a live process to destroy and wait for.
        stub = startStub( folder.getRoot( ) );
    }

    @Test
    public void settingsComeBackAndSurviveARestart( ) throws Exception {
        MainActivity main = start( 13 );
        main.findViewById( R.id.btnSetting ).performClick( );
        // The request carries the old name, id and lsh as extras for setting_shop to show.
        ShadowActivity.IntentForResult asked = shadowOf( main ).getNextStartedActivityForResult( );
        assertEquals( "人民路店", asked.intent.getStringExtra( "OldShopName" ) );
        assertEquals( 1, asked.intent.getIntExtra( "OldShopID", 0 ) );
        assertEquals( 10000001L, asked.intent.getLongExtra( "OldLsh", 0 ) );

        // Robolectric only records the started intent, so setting_shop is built here from that
        // same intent.
        setting_shop settings = Robolectric.buildActivity( setting_shop.class, asked.intent ).setup( ).get( );
        ( ( TextView )settings.findViewById( R.id.editNewShop ) ).setText( "2" );
        ( ( TextView )settings.findViewById( R.id.editNewLsh ) ).setText( "20000001" );
        settings.findViewById( R.id.btnSetShopOK ).performClick( );
        // Hands setting_shop's result code and intent back, which makes MainActivity run
        // onActivityResult for the recorded request.
        shadowOf( main ).receiveResult( asked.intent, shadowOf( settings ).getResultCode( ), shadowOf( settings ).getResultIntent( ) );
        assertEquals( "流水号: 20000001", shown( main ) );
        // Shop 2 has three goods, so this count shows that the reload used the new shop id.
        waitFor( ( ) -> main.gd1.getAdapter( ).getCount( ) == 3 );

        // A second activity reads the setting.txt saved by the first and loads shop 2's goods,
        // taking the shop name from that reply.
        MainActivity again = start( 3 );
        assertEquals( "流水号: 20000001", shown( again ) );
        assertEquals( "火车站店", again.shopname );
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalled( ) throws Exception {
        // 9.9 must compare greater than the installed version name, so onCreate's thread downloads
        // coffehr.apk, copied here from the build output.
        Files.write( new File( folder.getRoot( ), "version" ).toPath( ), "9.9".getBytes( ) );
        Files.copy( new File( "target/coffehr.apk" ).toPath( ), new File( folder.getRoot( ), "coffehr.apk" ).toPath( ) );
        MainActivity main = start( 13 );
        waitFor( ( ) -> shadowOf( main ).peekNextStartedActivity( ) != null );
        Intent install = shadowOf( main ).getNextStartedActivity( );
        assertEquals( Intent.ACTION_INSTALL_PACKAGE, install.getAction( ) );
        // The package is handed over through the app's FileProvider as a content URI, not as a
        // file path.
        assertEquals( "content://com.melbenex.coffehr.fileProvider/apk/coffehr.apk", install.getData( ).toString( ) );
        assertEquals( "application/vnd.android.package-archive", install.getType( ) );
        // A second started activity opens the setting for installing from unknown sources.
        assertEquals( Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf( main ).getNextStartedActivity( ).getAction( ) );
        // 5000 repeats of two Chinese characters make 10000 characters, 30000 bytes in UTF-8. This
        // checks that WWW_get_string returns a long multibyte body intact.
        Files.write( new File( folder.getRoot( ), "version" ).toPath( ), "咖啡".repeat( 5000 ).getBytes( StandardCharsets.UTF_8 ) );
        assertTrue( "咖啡".repeat( 5000 ).equals( PubFun.WWW_get_string( main.getString( R.string.server_url ) + "version" ) ) );
    }
}
