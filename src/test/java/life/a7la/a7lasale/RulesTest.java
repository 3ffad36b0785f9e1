/*
 * Checks the rules behind screen routing, user sync and validation codes, working straight on the
 * data classes under Robolectric with no screen opened. Each test begins from the fresh app state
 * that app() provides.
 */
package life.a7la.a7lasale;

import static life.a7la.a7lasale.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The rules the screens rest on: where the app hands over first, the user's sync, and the day's validation code. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void handOverFollowsTheStepsStillNeededInOrder() {
        Checks checks = new Checks(app());
        // With nothing saved, MustGoTo answers 1; as each flag is cleared the answer moves through
        // 2, 3, 6, 4, 5 and reaches 0 only once a current country is saved.
        assertEquals(1, checks.MustGoTo());

        Data_User user = new Data_User(app());
        user.save_ID(7);
        user.save_NeedLogin(false);
        assertEquals(2, checks.MustGoTo());
        user.save_NeedMembership(false);
        assertEquals(3, checks.MustGoTo());
        user.save_NeedUpdateInfo(false);
        assertEquals(6, checks.MustGoTo());
        user.save_NeedCollectBonus(false);
        assertEquals(4, checks.MustGoTo());
        user.save_NeedActivation(false);
        assertEquals(5, checks.MustGoTo());
        user.save_CurrMemCntry("EG");
        assertEquals(0, checks.MustGoTo());

        // once initialised, only incomplete steps and a tracking error send the user back
        user.save_NeedMembership(true);
        // Once Initialized is set, a NeedMembership flag alone no longer changes the answer;
        // HasTrackOnAtErr yields 4, HasInComp_Mem yields 2, and NeedLogin still outranks both.
        new Data_App(app()).save_Initialized(true);
        assertEquals(0, checks.MustGoTo());
        user.save_HasTrackOnAtErr(true);
        assertEquals(4, checks.MustGoTo());
        user.save_HasInComp_Mem(true);
        assertEquals(2, checks.MustGoTo());
        user.save_NeedLogin(true);
        assertEquals(1, checks.MustGoTo());
    }

    @Test
    public void userSyncClearsTheFieldsTheServerLeavesEmpty() {
        Data_User user = new Data_User(app());
        user.save_Name("Sara Adel");
        user.save_AccountID(12345678);
        // Fields are split on ‡: the name is taken from the second field and the empty third field
        // resets AccountID to 0. A first field of 1 leaves NeedUpdateInfo false; "0‡‡" clears the
        // name and sets it true.
        assertTrue(user.f_Sync_User("1‡Sara A. Adel‡"));
        assertEquals("Sara A. Adel", user.Name());
        assertEquals(0, user.AccountID());
        assertFalse(user.NeedUpdateInfo());
        assertTrue(user.f_Sync_User("0‡‡"));
        assertEquals("", user.Name());
        assertTrue(user.NeedUpdateInfo());
    }

    @Test
    public void validationCodeIsTheChartDigitThenCardAndDateDigits() {
        new Data_User(app()).save_AccountID(12345678);
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 15, 10, 0, 0);

        Map<Character, String> byChart = new HashMap<>();
        ValidationCode validationCode = new ValidationCode(app());
        // 300 calls at one fixed moment may vary the first digit; each first digit must always
        // come with the same full code, proving the other five digits depend only on the account
        // and the date.
        for (int i = 0; i < 300; i++) {
            String code = validationCode.Get(day.getTime());
            assertTrue(code.matches("\\d{6}"));
            String before = byChart.put(code.charAt(0), code);
            assertTrue(before == null || before.equals(code));
        }
        // This expects that chart digit 0 came up among the 300 tries.
        assertEquals("097563", byChart.get('0'));
    }
}
