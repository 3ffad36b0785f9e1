/*
 * Builds a six-digit code from a date and the card number stored through Data_User. Get reads the
 * first four characters of the date text and the last four card characters, and picks one of ten
 * digit charts at random. It then makes four card digits by walking the card from its end, and
 * makes date digits from the first two of those card digits. Each computed number is cut down to
 * the units digit of its whole part, and that digit is looked up in the chosen chart. The chart is
 * chosen afresh on every call, so two calls with the same date can return different codes.
 */
package life.a7la.a7lasale;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

class ValidationCode {

    /**
     * Ten lookup charts. Each maps an index from 0 to 9 to an output digit and holds every digit
     * 0–9 exactly once, so any index in that range finds a value.
     */
    private int[] codes0 = {9, 3, 7, 2, 1, 5, 4, 6, 8, 0};
    private int[] codes1 = {3, 4, 5, 0, 1, 2, 6, 7, 8, 9};
    private int[] codes2 = {2, 1, 6, 9, 0, 4, 5, 7, 8, 3};
    private int[] codes3 = {8, 2, 9, 1, 3, 5, 6, 4, 7, 0};
    private int[] codes4 = {4, 1, 3, 6, 5, 8, 0, 7, 9, 2};
    private int[] codes5 = {0, 6, 8, 9, 7, 1, 2, 4, 3, 5};
    private int[] codes6 = {6, 0, 9, 4, 3, 5, 2, 8, 1, 7};
    private int[] codes7 = {5, 9, 7, 8, 1, 6, 2, 4, 3, 0};
    private int[] codes8 = {1, 9, 3, 0, 8, 5, 4, 7, 6, 2};
    private int[] codes9 = {7, 9, 5, 8, 6, 4, 2, 1, 0, 3};

    Context context;
    ValidationCode(Context _context)
    {
        context = _context;
    }

    public String Get(Date _Date) {
        // "dMyy" leaves day and month unpadded, so the text is four to six characters long: 5
        // March 2024 gives "5324" and 25 December 2024 gives "251224". Only the first four
        // characters are read, and even the shortest form has four.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dMyy", Locale.ENGLISH);
        SimpleDateFormat dateFormat_year = new SimpleDateFormat("dMyy", Locale.ENGLISH);

        String str_RET = "";
        int[] codesChart = codes0;

        String str_Date = dateFormat.format(_Date);


        char[] arr_Date = str_Date.toCharArray();
        double[] arr_DateInts = {0,0,1,1};

        // The slots hold the card's last, second-last, third-last and fourth-last characters, in
        // that order. A card shorter than four characters keeps the defaults {0,0,1,1} in the
        // slots it cannot fill.
        double[] arr_CardInts = {0,0,1,1};
        char[] arr_Card = new Data_User(context).CardNumber().toCharArray();

        for(int i=0; i<4; i++)
        {
            arr_DateInts[i] = Common.charToDouble(arr_Date[i]);
        }

        if (arr_Card.length>=1){
            arr_CardInts[0] =  Common.charToDouble(arr_Card[arr_Card.length-1]);
        }
        if (arr_Card.length>=2){
            arr_CardInts[1] = Common.charToDouble(arr_Card[arr_Card.length-2]);
        }
        if (arr_Card.length>=3){
            arr_CardInts[2] = Common.charToDouble(arr_Card[arr_Card.length-3]);
        }
        if (arr_Card.length>=4){
            arr_CardInts[3] = Common.charToDouble(arr_Card[arr_Card.length-4]);
        }
        Random r = new Random();
        int min=0, max=10;
        // nextInt(10) gives 0–9, so the default branch is never taken. The number is both the
        // chart index and the first digit of the returned code.
        int int_Rndm = r.nextInt(max - min) + min;
        switch (int_Rndm)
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

        double int_SecretValIndex;
        int[] arr_CardNo_ScrtCode = {0,0,0,0,0};
        int[] arr_Date_ScrtCode   = {0,0,0,0,0,0};

        // Card No Validation
        int int_CardNo_ScrtCode_index = 0;
        // Walks the card from its last character backwards and stops after four codes. A shorter
        // card fills fewer slots and the rest of arr_CardNo_ScrtCode stays 0; an empty card skips
        // the loop entirely.
        for (int i = (arr_Card.length-1); i >= 0; i--)
        {
            int_SecretValIndex = (Common.charToDouble(arr_Card[i])  * arr_CardInts[2]  * arr_DateInts[2])
                    + (arr_CardInts[0]  * i)
                    - (arr_DateInts[0]  * i)
                    - (arr_CardInts[1]  + i)
                    - (arr_DateInts[1]  + i)
                    - (arr_CardInts[3]  * i)
                    + (arr_DateInts[3]  * i);
            if (int_SecretValIndex < 0)
                int_SecretValIndex *= -1;

            // When every term is a whole number, the text ends in ".0", so the character three
            // from the end is the units digit. For example, 47.0 becomes "47.0", which gives '7'.
            // This holds while the value stays below 10^7, where Double.toString still uses plain
            // notation.
            char[] arr_SecretValIndex = String.valueOf(int_SecretValIndex).toCharArray();
            // The digit, converted by Common.charToDouble, becomes the chart index, so it must
            // fall within 0–9.
            int_SecretValIndex = Common.charToDouble(arr_SecretValIndex[arr_SecretValIndex.length - 3]);
            String Card_ScrtCode = String.valueOf(codesChart[(int) int_SecretValIndex]);
            str_RET = str_RET + Card_ScrtCode;
            arr_CardNo_ScrtCode[int_CardNo_ScrtCode_index] = codesChart[(int) int_SecretValIndex];
            int_CardNo_ScrtCode_index++;
            if (int_CardNo_ScrtCode_index>=4)
                break;
        }


        // Date Validation
        int int_CardNo_ScrtCode_index_0 = 0;
        int int_CardNo_ScrtCode_index_1 = 1;
        // Runs four times, once per date value. Each pass mixes the first two card codes, which
        // come from the card's last two characters, with the date values, and weights three date
        // terms by i+1.
        for (int i = 0; i < arr_DateInts.length; i++)
        {
            int_SecretValIndex = (arr_CardNo_ScrtCode[int_CardNo_ScrtCode_index_0] + arr_CardNo_ScrtCode[int_CardNo_ScrtCode_index_1])
                    * arr_DateInts[i]
                    * arr_DateInts[2]
                    + arr_CardNo_ScrtCode[int_CardNo_ScrtCode_index_0] * arr_CardNo_ScrtCode[int_CardNo_ScrtCode_index_1]
                    + arr_DateInts[0]*(i+1)
                    - arr_CardNo_ScrtCode[int_CardNo_ScrtCode_index_0]
                    - arr_DateInts[1]*(i+1)
                    + arr_CardNo_ScrtCode[int_CardNo_ScrtCode_index_1]
                    + arr_DateInts[3]*(i+1);

            
            if (int_SecretValIndex < 0)
                int_SecretValIndex *= -1;

            char[] arr_SecretValIndex = String.valueOf(int_SecretValIndex).toCharArray();
            int_SecretValIndex = Common.charToDouble(arr_SecretValIndex[arr_SecretValIndex.length - 3]);
            String Date_ScrtCode = String.valueOf(codesChart[(int) int_SecretValIndex]);
            str_RET = str_RET + Date_ScrtCode;
            arr_Date_ScrtCode[i] = codesChart[(int) int_SecretValIndex];
            if (i>=4)
                break;
        }
        // The result is rebuilt here from the stored digits, replacing the text appended in the
        // loops. It is the chart number, then the first two card codes, then the first three date
        // codes. For example, chart 3, card codes 5 and 0, and date codes 2, 7 and 1 give
        // "350271".
        str_RET =   String.valueOf(int_Rndm) +
                String.valueOf(arr_CardNo_ScrtCode[int_CardNo_ScrtCode_index_0]) +
                String.valueOf(arr_CardNo_ScrtCode[int_CardNo_ScrtCode_index_1]) +
                String.valueOf(arr_Date_ScrtCode[0]) +
                String.valueOf(arr_Date_ScrtCode[1]) +
                String.valueOf(arr_Date_ScrtCode[2]);
        return str_RET;
    }

}
