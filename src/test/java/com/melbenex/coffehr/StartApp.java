/*
 * Runs the app once to capture its screen. It starts stubs/backoffice.py serving target/update,
 * opens MainActivity with its 13 goods and orders goods 0 and 4. It then draws the window into a
 * bitmap and writes it as target/screen.png. Native graphics mode makes the drawing produce real
 * pixels.
 */
package com.melbenex.coffehr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: runs MainActivity against stubs/backoffice.py, orders a little and saves target/screen.png. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class StartApp {
    @Test
    public void run( ) throws Exception {
        Process stub = MainActivityTest.startStub( new File( "target/update" ) );
        try {
            MainActivity main = MainActivityTest.start( 13 );
            MainActivityTest.tap( main, 0 );
            MainActivityTest.tap( main, 4 );
            // Idling lets the taps' redraws finish before the window is drawn.
            shadowOf( Looper.getMainLooper( ) ).idle( );
            View screen = main.getWindow( ).getDecorView( );
            Bitmap bitmap = Bitmap.createBitmap( screen.getWidth( ), screen.getHeight( ), Bitmap.Config.ARGB_8888 );
            screen.draw( new Canvas( bitmap ) );
            try( FileOutputStream out = new FileOutputStream( "target/screen.png" ) ) {
                bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
            }
            System.out.println( "Saved target/screen.png: " + MainActivityTest.shown( main ) );
        } finally {
            // Runs even when a step throws, so no server is left holding port 8088.
            stub.destroy( );
        }
    }
}
