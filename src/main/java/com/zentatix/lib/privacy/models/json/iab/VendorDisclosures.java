/*
 * Turns a list of disclosure entries into display text, one dash-prefixed line per identifier.
 */
package com.zentatix.lib.privacy.models.json.iab;

import java.util.ArrayList;

public class VendorDisclosures {

    public ArrayList<Disclosure> disclosures;

    /**
     * Skips null entries and null identifiers; identifiers a and b give "- a\n- b\n", and a null
     * list gives an empty string.
     */
    public String getDisclosuresFormatted(){
        StringBuilder result = new StringBuilder();

        if(disclosures!=null){
            for(Disclosure elt : disclosures){
                if(elt!=null && elt.identifier != null) {
                    result.append("- ").append(elt.identifier).append("\n");
                }
            }
        }

        return result.toString();
    }

    // Single disclosure entry
    class Disclosure {
        public String identifier;
    }

}
