/*
 * Maps two-letter country codes to continent names. A static block splits each continent's
 * space-separated code list into a shared map when the class loads, and getContinentName looks
 * codes up case-insensitively.
 */
package com.weldevex.location;

import java.util.HashMap;
import java.util.Locale;

/**
 * The continent of each ISO 3166-1 alpha-2 country code (transcontinental countries by their
 * usual grouping).
 */
public class DYCountryToContinent {

    private static final String[][] CONTINENTS = {
            {"Africa", "AO BF BI BJ BW CD CF CG CI CM CV DJ DZ EG EH ER ET GA GH GM GN GQ GW KE KM LR LS LY MA MG ML MR MU MW MZ NA NE NG RE RW SC SD SH SL SN SO SS ST SZ TD TG TN TZ UG YT ZA ZM ZW"},
            {"Antarctica", "AQ BV GS HM TF"},
            {"Asia", "AE AF AM AZ BD BH BN BT CC CN CX CY GE HK ID IL IN IO IQ IR JO JP KG KH KP KR KW KZ LA LB LK MM MN MO MV MY NP OM PH PK PS QA SA SG SY TH TJ TL TM TR TW UZ VN YE"},
            {"Europe", "AD AL AT AX BA BE BG BY CH CZ DE DK EE ES FI FO FR GB GG GI GR HR HU IE IM IS IT JE LI LT LU LV MC MD ME MK MT NL NO PL PT RO RS RU SE SI SJ SK SM UA VA XK"},
            {"North America", "AG AI AW BB BL BM BQ BS BZ CA CR CU CW DM DO GD GL GP GT HN HT JM KN KY LC MF MQ MS MX NI PA PM PR SV SX TC TT US VC VG VI"},
            {"Oceania", "AS AU CK FJ FM GU KI MH MP NC NF NR NU NZ PF PG PN PW SB TK TO TV UM VU WF WS"},
            {"South America", "AR BO BR CL CO EC FK GF GY PE PY SR UY VE"}};

    private static final HashMap<String, String> sCountryToContinent = new HashMap<>();

    static {
        for (String[] continent : CONTINENTS) {
            // Each token becomes a key whose value is its row's name; a code listed under two rows
            // would keep the later one.
            for (String code : continent[1].split(" ")) {
                sCountryToContinent.put(code, continent[0]);
            }
        }
    }

    /**
     * Null for a null or unknown code.
     */
    public String getContinentName(String countryCode) {
        // Locale.US keeps uppercasing independent of the device locale; "de" becomes "DE" and
        // gives "Europe", while "ZZ" gives null.
        return (countryCode == null) ? null : sCountryToContinent.get(countryCode.toUpperCase(Locale.US));
    }
}
