/*
 * Checks a nine-digit number with a weighted mod-11 check digit, after requiring its first digit
 * or first two digits to appear in fixed prefix lists. An empty string counts as valid.
 */
package com.ixdavan.common.utils;

import java.util.ArrayList;
import java.util.List;

public class SSFiscalUtils {


    public static boolean isFiscalNumberValide(String fiscalNumber){

        // Empty input returns true before any other check; a null argument throws here.
        if (fiscalNumber.length() == 0){
            return true;
        }

        if (fiscalNumber.length() != 9){
            return false;
        }

        List<String> tab_controle_1 = new ArrayList<String>();
        tab_controle_1.add("1");
        tab_controle_1.add("2");
        tab_controle_1.add("3");
        tab_controle_1.add("5");
        tab_controle_1.add("6");
        tab_controle_1.add("8");


        List<String> tab_controle_2 = new ArrayList<String>();
        tab_controle_2.add("45");
        tab_controle_2.add("70");
        tab_controle_2.add("71");
        tab_controle_2.add("72");
        tab_controle_2.add("77");
        tab_controle_2.add("79");
        tab_controle_2.add("90");
        tab_controle_2.add("91");
        tab_controle_2.add("98");
        tab_controle_2.add("99");


        // indexOf gives -1 when the prefix is absent, and matching either list is enough. For
        // example, 45... fails the one-digit list but matches the two-digit list.
        int control_keyword_1 = tab_controle_1.indexOf(fiscalNumber.substring(0,1));
        int control_keyword_2 = tab_controle_2.indexOf(fiscalNumber.substring(0,2));

        if (control_keyword_1 == -1 && control_keyword_2 == -1)
        {
            return false;
        }


        int somme = 0;

        // la cle (dernier chiffre) n'entre pas dans la somme ponderee
        for (int i = 0; i < 8; i++) {
            // Weights run from 9 down to 2 over the first eight digits. For 123456789 the sum is
            // 9+16+21+24+25+24+21+16 = 156.
            int multiplicateur = 9 - i;

            int compteur_controle = 0;
            try{
               // A non-digit makes the number invalid.
               compteur_controle = Integer.parseInt(fiscalNumber.substring(i,i +1 ));
            }catch (Exception e){
                return false;
            }

            int somme_partielle = multiplicateur * compteur_controle;

            somme = somme + somme_partielle;
        }


        int maCle = 0;

        // Remainders 0 and 1 give key 0; any other remainder gives 11 minus it, which is 1 to 9.
        // 156 % 11 = 2 gives key 9, matching the last digit, so 123456789 is accepted.
        if (somme % 11 == 1 || somme % 11 == 0) {
            maCle = 0;
        } else {
            maCle = 11 - (somme % 11);
        }

        int fiscalNumberRec = 0;

        try{
            fiscalNumberRec = Integer.parseInt(fiscalNumber.substring(8, 9));
        }catch (Exception e){
            return false;
        }

        if (fiscalNumberRec == maCle){
            return true;
        }else{
            return false;
        }
    }
}
