/*
 * Adapter for a grid of goods whose data are comma-separated records, where field 0 is the goods
 * id, 1 the type id, 3 the price and 5 the name. Tapping an item's image adds one to its quantity,
 * and tapping its count button asks for confirmation and then subtracts one, never going below
 * zero. Each change runs calc_money, which tells the hosting MainActivity either the new total or,
 * when nothing is ordered, to redraw its serial display. get_bill_to_json turns the non-zero
 * quantities into a JSON bill and can reset them. The context must be a MainActivity, and the
 * SparseArray keys must be 0..size-1, since records are fetched by position.
 */
package com.melbenex.coffehr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gridadapter extends BaseAdapter {
    /**
     * Indexes into the split record; fields 2 and 4 are not read anywhere in this class.
     */
    private final Integer IXD_GOODSID = 0;
    private final Integer IXD_TYPEID = 1;
    private final Integer IXD_PRICE = 3;
    private final Integer IXD_NAME = 5;

    private LayoutInflater inflater;

    private SparseArray<String> mGoods_Real;
    private final TextView[ ] GoodsName;
    private final TextView[ ] GoodsPrice;
    /**
     * Quantity per position, all starting at 0; it is public so the host can read the current
     * order.
     */
    public final Integer[ ] numbers;
    /**
     * Total from the most recent calc_money or get_bill_to_json.
     */
    public double fMoney;
    private Context parent;

    public gridadapter(Context context, SparseArray<String> goods_Real ) {
        parent = context;
        inflater = LayoutInflater.from( context );
        // Cloning gives the adapter its own key/value arrays, so later puts or removes on the
        // caller's SparseArray do not change the grid.
        mGoods_Real  = goods_Real.clone( );
        GoodsName = new TextView[ mGoods_Real.size( ) ];
        GoodsPrice = new TextView[ mGoods_Real.size( ) ];
        numbers = new Integer[ mGoods_Real.size( ) ];
        Arrays.fill( numbers, 0 );
    }


    public int getCount() {
        return mGoods_Real.size( );
    }

    /**
     * Returns the name field, or "" when the record has fewer than six fields.
     */
    public Object getItem(int position) {
        String strs[] = mGoods_Real.get( position ).split( "," );
        return IXD_NAME < strs.length ? strs[ IXD_NAME ] : "";
    }

    public long getItemId(int position) {
         return position;
    }

    //get icon and name from adapter data
    public View getView(final int position, View convertView, ViewGroup parent) {
        if( convertView == null )
            convertView = inflater.inflate( R.layout.item, null );
        String strs[] = mGoods_Real.get( position ).split( "," );

        GoodsName[ position ] = convertView.findViewById( R.id.textName );
        String name = IXD_NAME < strs.length ? strs[ IXD_NAME ] : "";
        GoodsName[ position ].setText( name );

        GoodsPrice[ position ] = convertView.findViewById( R.id.textPrice );
        GoodsPrice[ position ].setText( IXD_PRICE < strs.length ? strs[ IXD_PRICE ] : "" );

        Button numBtn = convertView.findViewById( R.id.buttonNum );
        // The position is stored in the tag and later parsed back through its string form, so the
        // shared listener logic knows which quantity to change.
        numBtn.setTag( position );
        numBtn.setText( numbers[ position ].toString( ) );
        numBtn.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                final Button btnToDec = ( Button )v;
                final Integer iPosToDec = PubFun.StrToInt( btnToDec.getTag( ).toString( ), 0 );
                new AlertDialog.Builder( gridadapter.this.parent )
                        .setTitle("警告")
                        .setMessage("数量要减1吗？")//设置内容
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { //确定按钮的响应事件
                                        // The guard keeps quantities at or above 0; the button
                                        // text and the total are refreshed even when nothing was
                                        // subtracted.
                                        if( numbers[ iPosToDec ] > 0 )
                                            numbers[ iPosToDec ] --;
                                        btnToDec.setText( String.valueOf( numbers[ iPosToDec ] ) );
                                        calc_money( );
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("取消", null)
                        .create().show();
            }
        } );
        ImageView view = convertView.findViewById( R.id.imageView );
        Integer imgSize;
        // Size code from the name's ending: 小 (small) gives 1 and 中 (medium) gives 2, each
        // optionally followed by an ASCII or full-width right parenthesis; anything else gives 3.
        if( name.endsWith( "小" ) || name.endsWith( "小)" ) || name.endsWith( "小）" ) )
            imgSize = 1;
        else if( name.endsWith( "中" ) || name.endsWith( "中)" ) || name.endsWith( "中）" ) )
            imgSize = 2;
        else
            imgSize = 3;

        // The first matching rule wins: a name containing 蛋 gets the egg icon, type 101 the milk
        // icon, type 102 picks an icon by name keyword and size, and everything else the default
        // coffee icon.
        if( name.contains( "蛋" ) )
            view.setImageResource( R.drawable.ic_egg );
        else if( IXD_TYPEID < strs.length && PubFun.StrToInt( strs[IXD_TYPEID], 0 ) == 101 )
            view.setImageResource( R.drawable.ic_milk_big );
        else if( IXD_TYPEID < strs.length && PubFun.StrToInt( strs[IXD_TYPEID], 0 ) == 102 ) {
            if( name.contains( "蓝山" ) ) {
                if( imgSize == 1 )
                    view.setImageResource( R.drawable.ic_coffe2_small );
                else if( imgSize == 2 )
                    view.setImageResource( R.drawable.ic_coffe2_mid );
                else
                    view.setImageResource( R.drawable.ic_coffe2_big );
            } else if( name.contains( "卡布" ) || name.contains( "拿铁" ) ) {
                if( imgSize == 1 )
                    view.setImageResource( R.drawable.ic_coffe1_small );
                else if( imgSize == 2 )
                    view.setImageResource( R.drawable.ic_coffe1_mid );
                else
                    view.setImageResource( R.drawable.ic_coffe1_big );
            } else if( name.contains( "美式" ) ) {
                if( imgSize == 1 )
                    view.setImageResource( R.drawable.ic_coffe_us_small );
                else if( imgSize == 2 )
                    view.setImageResource( R.drawable.ic_coffe_us_mid );
                else
                    view.setImageResource( R.drawable.ic_coffe_us_big );
            } else {
                view.setImageResource( R.drawable.ic_coffe0 );
            }
        } else {
            view.setImageResource( R.drawable.ic_coffe0 );
        }
        view.setTag( position );
        view.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                Integer iPosToInc = PubFun.StrToInt(v.getTag( ).toString( ), 0 );
                // There is no upper limit. The count button is found through the image's parent,
                // so in R.layout.item the image and buttonNum must share the same direct parent.
                numbers[ iPosToInc ] ++;
                Button btn = ( ( View )v.getParent( ) ).findViewById( R.id.buttonNum );
                btn.setText( String.valueOf( numbers[ iPosToInc ] ) );
                calc_money( );
            }
        } );
        return(convertView);
    }
    /**
     * Sums each line amount rounded to 3 decimals; for example, price 3.3333 × 3 = 9.9999, and
     * round(9999.9) / 1000 gives 10.0. Every ordered record must have a parseable price at index
     * 3, or parseDouble or the array access throws.
     */
    private void calc_money( ) {
        fMoney = 0;
        boolean bFound = false;
        for( int i = numbers.length - 1; i >= 0; i -- ) {
            if( numbers[ i ] != 0 ) {
                String strs[] = mGoods_Real.get( i ).split( "," );
                // line amount rounded to 3 decimals
                fMoney = fMoney + Math.round( Double.parseDouble( strs[ IXD_PRICE ] ) * numbers[i] * 1000.0 ) / 1000.0;
                bFound = true;
            }
        }
        if( bFound )
            ( ( MainActivity )parent ).redraw_money( fMoney );
        else
            ( ( MainActivity )parent ).redraw_lsh( );
    }
    /**
     * Zeroes every quantity but resets text only on the buttons of grid children that currently
     * exist; recycled rows show 0 once getView rebinds them from numbers.
     */
    private void clear_number( ) {
        for( int i = numbers.length - 1; i >= 0; i -- ) {
            numbers[ i ] = 0;
            GridView gv = ( ( MainActivity )parent ).gd1;
            for( int j = 0; j < gv.getChildCount( ); j ++ ) {
                Button btn = gv.getChildAt( j ).findViewById( R.id.buttonNum );
                if( btn != null )
                    btn.setText( "0" );
            }
        }
        calc_money( );
    }

    /**
     * Returns null when nothing is ordered or a JSON put fails. Each MX entry is
     * "goodsid,price,qty,qty,money" with 3 decimals; for example, goods 17 at 12.5 × 2 gives
     * "17,12.500,2,2,25.000", and total is the sum of the amounts. Locale.CHINA keeps '.' as the
     * decimal separator.
     */
    public JSONObject get_bill_to_json( Boolean bReset ) {
        JSONObject bill = null;
        JSONArray mx = new JSONArray( );
        fMoney = 0;
        for( int i = 0; i < numbers.length; i ++ ) {
            if( numbers[ i ] != 0 ) {
                String strs[] = mGoods_Real.get( i ).split( "," );
                int goodsid = PubFun.StrToInt( strs[ IXD_GOODSID ], 0 );
                double gprice = Double.parseDouble( strs[ IXD_PRICE ] );
                double money = Math.round( gprice * numbers[ i ] * 1000.0 ) / 1000.0;
                fMoney = fMoney + money;
                mx.put( String.format( Locale.CHINA, "%d,%.3f,%d,%d,%.3f", goodsid, gprice, numbers[ i ], numbers[ i ], money ) );
            }
        }
        if( mx.length( ) > 0 ) {
            bill = new JSONObject( );
            try {
                bill.put( "MX", mx );
                bill.put( "total", fMoney );
            } catch( JSONException e ) {
                bill = null;
            }
        }
        // The reset runs after the bill has been built, so the bill reflects the quantities before
        // clearing; it also runs when the bill is null.
        if( bReset )
            clear_number( );
        return bill;
    }


}
