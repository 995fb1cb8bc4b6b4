/*
 * Settings screen that shows the current shop name, shop id and serial number from the launching
 * intent's extras and, on OK, returns the edited ShopID and Lsh with RESULT_OK. Cancel finishes
 * without setting a result.
 */
package com.melbenex.coffehr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class setting_shop extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_settings_shop );
        // The launching intent must carry extras, or the next lines throw; a missing OldShopID or
        // OldLsh shows as 0.
        Bundle bundle = getIntent( ).getExtras( );

        ( ( TextView )findViewById( R.id.textOldShop ) ).setText( bundle.getString( "OldShopName" ) );
        ( ( TextView )findViewById( R.id.editNewShop ) ).setText( String.valueOf( bundle.getInt( "OldShopID" ) ) );
        ( ( TextView )findViewById( R.id.editNewLsh ) ).setText( String.valueOf( bundle.getLong( "OldLsh" ) ) );

        Button btnShopOK = findViewById( R.id.btnSetShopOK );
        btnShopOK.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                long lsh = PubFun.StrToLong( ( ( TextView )findViewById( R.id.editNewLsh ) ).getText( ).toString( ), 0L );
                // The machine number is lsh / 10^7, so valid serials run from 10000000 to
                // 9999999999; for example, 12300000045 gives 1230 and is rejected. Non-numeric
                // input parses as 0 and is rejected too.
                int machineno = ( int )( lsh / 10000000 );
                if( machineno <= 0 || machineno > 999 ) {
                    Toast.makeText( setting_shop.this, "收银机号必须是1至999", Toast.LENGTH_LONG ).show( );
                } else {
                    int shopid = PubFun.StrToInt( ( ( TextView )findViewById( R.id.editNewShop ) ).getText( ).toString( ), 0 );
                    // Shop ids are accepted only from 1 to 999.
                    if( shopid <= 0 || shopid > 999 ) {
                        Toast.makeText( setting_shop.this, "门店号必须是1至999", Toast.LENGTH_LONG ).show( );
                    } else {
                        Intent intent = new Intent( );
                        intent.putExtra( "ShopID", shopid );
                        intent.putExtra( "Lsh", lsh );
                        setResult( RESULT_OK, intent );
                        finish( );
                    }
                }
            }
        } );
        Button btnShopCancel = findViewById( R.id.btnSetShopCancel );
        btnShopCancel.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                // Finishing without setResult hands the caller RESULT_CANCELED.
                finish( );
            }
        } );

    }
}
