/*
 * Checks the country picker, which lists each membership country with its flag and makes a tapped
 * one current, and that the card opens the picker only when the user holds more than one country.
 */
package life.a7la.a7lasale;

import static life.a7la.a7lasale.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing the current country. */
@RunWith(RobolectricTestRunner.class)
public class SelectCountryTest {

    @Test
    public void listsTheMemberCountriesAndMakesTheChosenOneCurrent() {
        // Countries are listed in the order seeded, so "SA" is the second row.
        readyUser("EG", "SA");
        SelectCountry screen = Robolectric.buildActivity(SelectCountry.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.selectcountry_lst__countries);

        assertEquals(2, list.getChildCount());
        TextView saudi = (TextView) list.getChildAt(1);
        assertEquals("Saudi Arabia", saudi.getText().toString());
        // Index 0 of the compound drawables is the left one, where the flag is set.
        assertNotNull(saudi.getCompoundDrawables()[0]);

        saudi.performClick();
        assertEquals("SA", new Data_User(app()).CurrMemCntry());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cardOpensItOnlyWithTwoOrMoreCountries() {
        readyUser("EG");
        // With one country, tapping the flag starts nothing.
        card().findViewById(R.id.salescard_img__country_flag).performClick();
        assertNull(nextStarted());

        // Reseeding with two countries and opening a new card makes the country name a working
        // link to the picker.
        readyUser("EG", "SA");
        card().findViewById(R.id.salescard_txt__country_Name).performClick();
        Intent next = nextStarted();
        assertEquals(SelectCountry.class.getName(), next.getComponent().getClassName());
    }
}
