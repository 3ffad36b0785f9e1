/*
 * Builds one tappable row per entry of Data_Membership's country list when the screen is created.
 * Each row shows the country's name and flag, both looked up by resource name from the entry's
 * abbreviation. Tapping a row stores that abbreviation as the user's current membership country,
 * starts MainActivity and finishes this screen, so back does not return to the list.
 */
package life.a7la.a7lasale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Lists the countries of the user's memberships; the one chosen becomes current and the card opens
public class SelectCountry extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);

        LinearLayout lst_Countries = (LinearLayout) findViewById(R.id.selectcountry_lst__countries);
        for (String str_Country : new Data_Membership(this).Countries_arr()) {
            // The abbreviation is the entry's first ';'-separated field, trimmed; an entry
            // starting "EG;" gives "EG", lowercased to find "country_eg" and "flag_eg". It is
            // final so the click listener below can capture it.
            final String str_Abbr = str_Country.split(";")[0].trim();

            TextView txt_Country = new TextView(this);
            txt_Country.setText(Common.getStringResourceByName(this, "country_" + str_Abbr.toLowerCase()));
            txt_Country.setCompoundDrawablesWithIntrinsicBounds(Common.getDrawableResourceByName(this, "flag_" + str_Abbr.toLowerCase()), null, null, null);
            txt_Country.setCompoundDrawablePadding(16);
            txt_Country.setPadding(0, 24, 0, 24);
            txt_Country.setTextSize(18);
            txt_Country.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The country is saved before MainActivity is started, so it is already stored
                    // when the card opens; finish() removes the list from the back stack.
                    new Data_User(SelectCountry.this).save_CurrMemCntry(str_Abbr);
                    startActivity(new Intent(SelectCountry.this, MainActivity.class));
                    finish();
                }
            });
            lst_Countries.addView(txt_Country);
        }
    }
}
