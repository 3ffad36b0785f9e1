/*
 * Turns a store code into up to six secret digits. Get_SecretCode loads four secret values for the
 * user's current member country from Data_App and takes four values from the last characters of
 * the code. The last character also selects one of ten digit charts. Each of the first six code
 * characters is mixed into one arithmetic expression, whose first significant digit indexes the
 * chart. Nothing random is used, so the same code and country always give the same result.
 */
package life.a7la.a7lasale;

import android.content.Context;

class XStoreCode {

    /**
     * Ten lookup charts. Each maps an index 0–9 to an output digit and holds every digit 0–9
     * exactly once.
     */
    private int[] codes0 = {1, 5, 9, 3, 7, 2, 4, 6, 8, 0};
    private int[] codes1 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private int[] codes2 = {1, 2, 4, 5, 7, 8, 3, 6, 9, 0};
    private int[] codes3 = {2, 3, 5, 6, 8, 9, 1, 4, 7, 0};
    private int[] codes4 = {1, 3, 4, 6, 7, 9, 2, 5, 8, 0};
    private int[] codes5 = {0, 2, 4, 3, 5, 6, 8, 9, 7, 1};
    private int[] codes6 = {6, 0, 3, 5, 2, 8, 9, 4, 1, 7};
    private int[] codes7 = {5, 9, 7, 8, 6, 2, 4, 3, 0, 1};
    private int[] codes8 = {9, 5, 1, 6, 2, 3, 0, 8, 4, 7};
    private int[] codes9 = {7, 5, 8, 6, 9, 4, 2, 1, 0, 3};

    Context context;
    XStoreCode(Context _context)
    {
        context = _context;
    }

    public String Get_SecretCode(String _Code) {
        String str_RET = "";
        int[] codesChart = codes0;

        Data_User d_user = new Data_User(context);

        // Indices 0–3 are read. Index 3 is a divisor in every pass of the loop.
        double[] arr_SecretInts = new Data_App(context).SecretInts(d_user.CurrMemCntry());

        double[] arr_CodeCalcInts = {0,0,1,1};
        char[] arr_StoreCode = _Code.toCharArray();

        // Slot 0 holds the fourth-last character, then the third-last, the second-last and the
        // last. A code shorter than four characters keeps the defaults {0,0,1,1} in the unfilled
        // slots.
        if (arr_StoreCode.length>=4){
            arr_CodeCalcInts[0] =  Common.charToDouble(arr_StoreCode[arr_StoreCode.length-4]);
        }
        if (arr_StoreCode.length>=3){
            arr_CodeCalcInts[1] = Common.charToDouble(arr_StoreCode[arr_StoreCode.length-3]);
        }
        if (arr_StoreCode.length>=2){
            arr_CodeCalcInts[2] = Common.charToDouble(arr_StoreCode[arr_StoreCode.length-2]);
        }
        if (arr_StoreCode.length>=1){
            arr_CodeCalcInts[3] = Common.charToDouble(arr_StoreCode[arr_StoreCode.length-1]);
        }

        // The last character picks the chart, and a value outside 0–9 leaves codes0. For example,
        // a code ending in 7 uses codes7.
        switch ((int)arr_CodeCalcInts[3])
        {
            case 0:
                codesChart = codes0;
                break;
            case 1:
                codesChart = codes1;
                break;
            case 2:
                codesChart = codes2;
                break;
            case 3:
                codesChart = codes3;
                break;
            case 4:
                codesChart = codes4;
                break;
            case 5:
                codesChart = codes5;
                break;
            case 6:
                codesChart = codes6;
                break;
            case 7:
                codesChart = codes7;
                break;
            case 8:
                codesChart = codes8;
                break;
            case 9:
                codesChart = codes9;
                break;
            default:
                break;
        }
        // a last digit of 0 divides as 11, the value Common.arr_double_0to11 gives XValidationCode's zeros
        if (arr_CodeCalcInts[3] == 0)
            arr_CodeCalcInts[3] = 11;

        double int_SecretValIndex;

        // Only the first six characters contribute, because the loop stops after i reaches 5. A
        // shorter code gives a shorter result, and an empty code returns "".
        for (int i = 0; i < arr_StoreCode.length; i++)
        {

                // The character's value is shifted by the fourth-last code value and secret 0
                // minus the third-last value and secret 1. It is then scaled by the second-last
                // value and secret 2 and divided by the last value and secret 3.
                int_SecretValIndex =     ((Common.charToDouble(arr_StoreCode[i]) + arr_CodeCalcInts[0] + arr_SecretInts[0] - arr_CodeCalcInts[1] - arr_SecretInts[1])
                        * arr_CodeCalcInts[2] * arr_SecretInts[2]) / arr_CodeCalcInts[3] / arr_SecretInts[3];

            if (int_SecretValIndex <= 0) // -0.0 too, whose text starts with "-"
                int_SecretValIndex = Math.abs(int_SecretValIndex);

            // Scale fractions up until the leading digit is significant
            while (int_SecretValIndex != 0.0 && !(int_SecretValIndex >= 1)){
                int_SecretValIndex *= 1000;
            }

            // The first character of the text is the leading digit. For example, 37.5 gives '3',
            // 0.0123 is scaled to 12.3 and gives '1', and 0.0 stays "0.0" and gives '0'. That
            // digit indexes the chart.
            char[] arr_SecretValIndex = (String.valueOf(int_SecretValIndex)).toCharArray();
            int_SecretValIndex = Common.charToDouble(arr_SecretValIndex[0]);
            String Card_ScrtCode = String.valueOf(codesChart[(int)int_SecretValIndex]);
            str_RET = str_RET + Card_ScrtCode;

            if (i>=5)
                break;
        }
        return str_RET;
    }

}
