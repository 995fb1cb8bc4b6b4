/*
 * Checks PubFun's helpers directly under Robolectric: version comparison, the text file readers
 * and writers with the number parsers, and the start date of the date picker dialog. File tests
 * write into a temporary folder. The date test reads the picker from the latest dialog shown.
 */
package com.melbenex.coffehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith( RobolectricTestRunner.class )
public class PubFunTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder( );

    @Test
    public void compareVersionComparesEachPartAsANumber( ) {
        // Parts compare as numbers, so 10 beats 9. Missing parts count as zero, so 1.2 equals
        // 1.2.0, and an empty string sorts below 1.0.
        assertEquals( 1, PubFun.compareVersion( "1.10", "1.9" ) );
        assertEquals( 0, PubFun.compareVersion( "1.2", "1.2.0" ) );
        assertEquals( 1, PubFun.compareVersion( "1.2.1", "1.2" ) );
        assertEquals( -1, PubFun.compareVersion( "1.2", "1.2.0.1" ) );
        assertEquals( -1, PubFun.compareVersion( "", "1.0" ) );
    }

    @Test
    public void fileHelpersWriteAppendAndRead( ) {
        File file = new File( folder.getRoot( ), "setting.txt" );
        // A missing file reads as an empty string, which MainActivity's first start relies on.
        assertEquals( "", PubFun.read_string_from_file_try( file, 3 ) );
        assertTrue( PubFun.write_string_to_file( "甲\n", file, false ) );
        assertTrue( PubFun.write_string_to_file( "乙", file, true ) );
        assertEquals( "甲\n乙", PubFun.read_string_from_file_try( file, 3 ) );
        assertTrue( PubFun.write_string_to_file( "丙", file, false ) );
        assertEquals( "丙", PubFun.read_string_from_file( file ) );
        // Writing to a directory fails and returns false instead of throwing.
        assertFalse( PubFun.write_string_to_file( "丁", folder.getRoot( ), false ) );
        // Text that is not a number falls back to the given default.
        assertEquals( Integer.valueOf( 7 ), PubFun.StrToInt( "x7", 7 ) );
        assertEquals( Long.valueOf( 20000001L ), PubFun.StrToLong( "20000001", 0L ) );
    }

    private static DatePicker pick( String date ) {
        // A null listener is passed; only the dialog's initial date is checked.
        PubFun.showDatePickDialog( RuntimeEnvironment.getApplication( ), null, date );
        return ( ( DatePickerDialog )ShadowDialog.getLatestDialog( ) ).getDatePicker( );
    }

    @Test
    public void datePickerStartsAtTheGivenDateOrToday( ) {
        DatePicker picker = pick( "2024-3-05" );
        assertEquals( 2024, picker.getYear( ) );
        // DatePicker months count from 0, so March is 2.
        assertEquals( 2, picker.getMonth( ) );
        assertEquals( 5, picker.getDayOfMonth( ) );
        Calendar today = Calendar.getInstance( );
        // An empty string and a slash-separated date both fall back to today; only the dash form
        // is parsed.
        for( String date : new String[ ] { "", "2024/03/05" } ) {
            picker = pick( date );
            assertEquals( today.get( Calendar.YEAR ), picker.getYear( ) );
            assertEquals( today.get( Calendar.MONTH ), picker.getMonth( ) );
            assertEquals( today.get( Calendar.DAY_OF_MONTH ), picker.getDayOfMonth( ) );
        }
    }
}
