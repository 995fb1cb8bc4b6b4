/*
 * Runs the till screen. On start it reads shop id, lsh and shop name from setting.txt in the app's
 * files directory, shows lsh, and asks the server for the shop's goods, which fill the grid
 * through gridadapter. Paying posts the adapter's bill with shop and lsh added. Settings go to
 * setting_shop and come back through onActivityResult, which saves, redraws and reloads.
 * onHttpCallback treats a JSON reply that carries a goods array as the goods list; any other reply
 * advances lsh. A background thread compares the server's version with the installed one and
 * installs a newer package.
 */
package com.melbenex.coffehr;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbenex.coffehr.http.HttpGetPost;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    GridView gd1;
    int shopid;
    long lsh;
    String shopname;
    private File settingFile;
    private String server_url;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );
        gd1 = findViewById( R.id.gd1 );
        server_url = getString( R.string.server_url );
        settingFile = new File( getFilesDir( ), "setting.txt" );
        // 门店号, 流水号, 门店名, one a line
        String[ ] setting = PubFun.read_string_from_file_try( settingFile, 3 ).split( "\n", -1 );
        shopid = PubFun.StrToInt( setting[ 0 ], 1 );
        lsh = setting.length > 1 ? PubFun.StrToLong( setting[ 1 ], 10000001L ) : 10000001L;
        shopname = setting.length > 2 ? setting[ 2 ] : "";
        // redraw_lsh runs before the goods arrive, so the shared textMoney view starts by showing
        // lsh.
        redraw_lsh( );
        load_goods( );

        findViewById( R.id.btnPay ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                gridadapter adapter = ( gridadapter )gd1.getAdapter( );
                // No adapter means the goods list has not arrived yet; a null bill also stops the
                // post.
                JSONObject bill = adapter == null ? null : adapter.get_bill_to_json( true );
                if( bill == null )
                    return;
                try {
                    bill.put( "shop", shopid );
                    bill.put( "lsh", lsh );
                } catch( JSONException e ) {
                    return;
                }
                // lsh is not advanced here; it goes up only when a reply without goods reaches
                // onHttpCallback.
                new HttpGetPost( MainActivity.this, server_url + "bill", bill.toString( ) ).execute( );
            }
        } );
        findViewById( R.id.btnSetting ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( MainActivity.this, setting_shop.class );
                intent.putExtra( "OldShopName", shopname );
                intent.putExtra( "OldShopID", shopid );
                intent.putExtra( "OldLsh", lsh );
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult( intent, 1 );
            }
        } );

        // The version check and the download run off the UI thread; only the install call is
        // posted back with runOnUiThread.
        new Thread( new Runnable( ) {
            @Override
            public void run( ) {
                String version = PubFun.WWW_get_string( server_url + "version" ).trim( );
                // compareVersion compares part by part as numbers, so a server version of 1.10
                // counts as newer than an installed 1.9.
                if( PubFun.compareVersion( version, PubFun.getVersionName( MainActivity.this ) ) > 0 ) {
                    final String path = PubFun.DownloadInstallApk( server_url + "coffehr.apk", "coffehr", MainActivity.this );
                    // The downloaded file is installed only if the text from getOuterApkInfo ends
                    // with a bar followed by this app's own package name.
                    if( PubFun.getOuterApkInfo( path, MainActivity.this ).endsWith( "|" + getPackageName( ) ) ) {
                        runOnUiThread( new Runnable( ) {
                            @Override
                            public void run( ) {
                                PubFun.installApk( path, MainActivity.this );
                            }
                        } );
                    }
                }
            }
        } ).start( );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        if( requestCode == 1 && resultCode == RESULT_OK ) {
            // Missing extras keep the current values. shopname is not returned; it is refreshed by
            // the goods reply that load_goods asks for.
            shopid = data.getIntExtra( "ShopID", shopid );
            lsh = data.getLongExtra( "Lsh", lsh );
            save_setting( );
            redraw_lsh( );
            load_goods( );
        }
    }

    private void load_goods( ) {
        new HttpGetPost( this, server_url + "goods?shop=" + shopid, null ).execute( );
    }

    /**
     * Writes the three lines in the order onCreate reads them back, replacing the file rather than
     * appending to it.
     */
    private void save_setting( ) {
        PubFun.write_string_to_file( shopid + "\n" + lsh + "\n" + shopname, settingFile, false );
    }

    public void onHttpCallback( JSONObject json ) {
        JSONArray goods = json.optJSONArray( "goods" );
        if( goods != null ) {
            SparseArray<String> goods_Real = new SparseArray<>( );
            // Keys are the positions 0 to n-1, so gridadapter sees the goods in server order;
            // optString turns a missing or non-string entry into text instead of throwing.
            for( int i = 0; i < goods.length( ); i ++ )
                goods_Real.put( i, goods.optString( i ) );
            shopname = json.optString( "shopname" );
            gd1.setAdapter( new gridadapter( this, goods_Real ) );
        } else {
            // A reply without goods advances lsh by one, for example 10000001 to 10000002, and
            // saves it before redrawing, so a restart continues from the new number.
            lsh ++;
            save_setting( );
            redraw_lsh( );
        }
    }

    /**
     * Shares textMoney with redraw_lsh. Locale.CHINA with %.2f gives two decimals, so 19.5 shows
     * as 合计: 19.50.
     */
    void redraw_money( double money ) {
        ( ( TextView )findViewById( R.id.textMoney ) ).setText( String.format( Locale.CHINA, "合计: %.2f", money ) );
    }

    void redraw_lsh( ) {
        ( ( TextView )findViewById( R.id.textMoney ) ).setText( "流水号: " + lsh );
    }
}
