/*
 * Tests setting_shop on its own. It is opened with the old shop name, shop id and lsh as extras,
 * new values are typed into the two edit fields, and OK or Cancel is clicked. Invalid entries must
 * leave a toast and keep the activity open. Valid ones finish it with RESULT_OK and the new ShopID
 * and Lsh extras. Cancel finishes it with no result intent.
 */
package com.melbenex.coffehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class SettingShopTest {
    private setting_shop open( ) {
        Intent intent = new Intent( ).putExtra( "OldShopName", "人民路店" ).putExtra( "OldShopID", 3 ).putExtra( "OldLsh", 20000005L );
        return Robolectric.buildActivity( setting_shop.class, intent ).setup( ).get( );
    }

    private void enter( Activity a, String shop, String lsh ) {
        ( ( TextView )a.findViewById( R.id.editNewShop ) ).setText( shop );
        ( ( TextView )a.findViewById( R.id.editNewLsh ) ).setText( lsh );
        a.findViewById( R.id.btnSetShopOK ).performClick( );
    }

    @Test
    public void showsOldSettingsAndChecksTheNewOnes( ) {
        setting_shop a = open( );
        assertEquals( "人民路店", ( ( TextView )a.findViewById( R.id.textOldShop ) ).getText( ).toString( ) );
        // The edit fields start filled with the old id and lsh.
        assertEquals( "3", ( ( TextView )a.findViewById( R.id.editNewShop ) ).getText( ).toString( ) );
        assertEquals( "20000005", ( ( TextView )a.findViewById( R.id.editNewLsh ) ).getText( ).toString( ) );

        // Each rejected entry leaves its message in the latest toast: a seven-digit lsh, a shop id
        // of 1000 and an empty lsh are all refused.
        enter( a, "3", "9999999" );
        assertEquals( "收银机号必须是1至999", ShadowToast.getTextOfLatestToast( ) );
        enter( a, "1000", "20000005" );
        assertEquals( "门店号必须是1至999", ShadowToast.getTextOfLatestToast( ) );
        enter( a, "3", "" );
        assertEquals( "收银机号必须是1至999", ShadowToast.getTextOfLatestToast( ) );
        assertFalse( a.isFinishing( ) );

        // 999 and a ten-digit lsh are accepted. The Lsh extra must be a long, since 9990000001
        // exceeds the int maximum of 2147483647.
        enter( a, "999", "9990000001" );
        assertTrue( a.isFinishing( ) );
        assertEquals( Activity.RESULT_OK, shadowOf( a ).getResultCode( ) );
        assertEquals( 999, shadowOf( a ).getResultIntent( ).getIntExtra( "ShopID", 0 ) );
        assertEquals( 9990000001L, shadowOf( a ).getResultIntent( ).getLongExtra( "Lsh", 0 ) );

        a = open( );
        // Cancel finishes without setting a result intent.
        a.findViewById( R.id.btnSetShopCancel ).performClick( );
        assertTrue( a.isFinishing( ) );
        assertEquals( Activity.RESULT_CANCELED, shadowOf( a ).getResultCode( ) );
        assertNull( shadowOf( a ).getResultIntent( ) );
    }
}
