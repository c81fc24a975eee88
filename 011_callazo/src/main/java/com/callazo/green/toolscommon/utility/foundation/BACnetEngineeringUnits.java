/*
 * Gives each engineering unit a numeric code and a string key, and looks constants up by either
 * one. The int and string code lookups scan values() in declaration order, and the key lookup does
 * the same, so where keys repeat the earliest constant wins. A static block runs after all
 * constants exist and builds a fixed-order list of units, which getFirmwareSupportedUnits hands
 * out.
 */
package com.callazo.green.toolscommon.utility.foundation;

import java.util.ArrayList;
import java.util.List;

public enum BACnetEngineeringUnits {

    /**
     * Code -1 sits below the zero-based run that follows. Its key is shared with no_units and
     * other_unsigned, so a key lookup for that key always returns this constant and never those
     * two.
     */
    other("non_breaking_space",-1),
    square_meters("square_meters",0),
    square_feet("square_feet",1),
    milliamperes("milliamperes",2),
    amperes("amperes",3),
    ohms("ohms",4),
    volts("volts",5),
    kilovolts("kilovolts",6),
    megavolts("megavolts",7),
    volt_amperes("volt_amperes",8),
    kilovolt_amperes("kilovolt_amperes",9),
    megavolt_amperes("megavolt_amperes",10),
    volt_amperes_reactive("volt_amperes_reactive",11),
    kilovolt_amperes_reactive("kilovolt_amperes_reactive",12),
    megavolt_amperes_reactive("megavolt_amperes_reactive",13),
    degrees_phase("degrees_phase",14),
    power_factor("power_factor",15),
    joules("joules",16),
    kilojoules("kilojoules",17),
    watt_hours("watt_hours",18),
    kilowatt_hours("kilowatt_hours",19),
    btus("btus",20),
    therms("therms",21),
    ton_hours("ton_hours",22),
    joules_per_kilogram_dry_air("joules_per_kilogram_dry_air",23),
    btus_per_pound_dry_air("btus_per_pound_dry_air",24),
    cycles_per_hour("cycles_per_hour",25),
    cycles_per_minute("cycles_per_minute",26),
    hertz("hertz",27),
    grams_of_water_per_kilogram_dry_air("grams_of_water_per_kilogram_dry_air",28),
    /**
     * The key need not match the constant name. Here it is "rh", so getUnitsFromDisplayKey("rh")
     * finds this constant, while "percent_relative_humidity" finds nothing.
     */
    percent_relative_humidity("rh",29),
    millimeters("millimeters",30),
    meters("meters",31),
    inches("inches",32),
    feet("feet",33),
    watts_per_square_foot("watts_per_square_foot",34),
    watts_per_square_meter("watts_per_square_meter",35),
    lumens("lumens",36),
    luxes("luxes",37),
    foot_candles("foot_candles",38),
    kilograms("kilograms",39),
    pounds_mass("pounds_mass",40),
    tons("tons",41),
    kilograms_per_second("kilograms_per_second",42),
    kilograms_per_minute("kilograms_per_minute",43),
    kilograms_per_hour("kilograms_per_hour",44),
    pounds_mass_per_minute("pounds_mass_per_minute",45),
    pounds_mass_per_hour("pounds_mass_per_hour",46),
    watts("watts",47),
    kilowatts("kilowatts",48),
    megawatts("megawatts",49),
    btus_per_hour("btus_per_hour",50),
    horsepower("horsepower",51),
    tons_refrigeration("tons_refrigeration",52),
    pascals("pascals",53),
    kilopascals("kilopascals",54),
    bars("bars",55),
    /**
     * Keys can be abbreviations. This one is "PSI", and the gauge constant at 4102 uses "PSIG", so
     * the two stay distinct in key lookups.
     */
    pounds_force_per_square_inch("PSI",56),
    centimeters_of_water("centimeters_of_water",57),
    inches_of_water("inches_wc",58),
    millimeters_of_mercury("millimeters_of_mercury",59),
    centimeters_of_mercury("centimeters_of_mercury",60),
    inches_of_mercury("inches_of_mercury",61),
    degrees_Celsius("degrees_Celsius",62),
    degrees_Kelvin("degrees_Kelvin",63),
    degrees_Fahrenheit("degrees_Fahrenheit",64),
    degree_days_Celsius("degree_days_Celsius",65),
    degree_days_Fahrenheit("degree_days_Fahrenheit",66),
    years("years",67),
    months("months",68),
    weeks("weeks",69),
    days("days",70),
    hours("hours",71),
    minutes("minutes",72),
    seconds("seconds",73),
    meters_per_second("meters_per_second",74),
    kilometers_per_hour("kilometers_per_hour",75),
    feet_per_second("feet_per_second",76),
    feet_per_minute("feet_per_minute",77),
    miles_per_hour("miles_per_hour",78),
    cubic_feet("cubic_feet",79),
    cubic_meters("cubic_meters",80),
    imperial_gallons("imperial_gallons",81),
    liters("liters",82),
    us_gallons("us_gallons",83),
    /**
     * The key is "CFM" here and "CFS" on cubic_feet_per_second below. Code 84 is what both
     * getUnits overloads match.
     */
    cubic_feet_per_minute("CFM",84),
    cubic_meters_per_second("cubic_meters_per_second",85),
    imperial_gallons_per_minute("imperial_gallons_per_minute",86),
    liters_per_second("liters_per_second",87),
    liters_per_minute("liters_per_minute",88),
    us_gallons_per_minute("us_gallons_per_minute",89),
    degrees_angular("degrees_angular",90),
    degrees_Celsius_per_hour("degrees_Celsius_per_hour",91),
    degrees_Celsius_per_minute("degrees_Celsius_per_minute",92),
    degrees_Fahrenheit_per_hour("degrees_Fahrenheit_per_hour",93),
    degrees_Fahrenheit_per_minute("degrees_Fahrenheit_per_minute",94),
    /**
     * This has the same key as other, so key lookup never reaches it. Only getUnits(95) or
     * getUnits("95") returns this constant.
     */
    no_units("non_breaking_space",95),
    parts_per_million("parts_per_million",96),
    parts_per_billion("parts_per_billion",97),
    percent("percent_symb",98),
    /**
     * The key "per_second" is also used by per_second at code 101.
     * getUnitsFromDisplayKey("per_second") returns this constant, code 99, because it is declared
     * first.
     */
    percent_per_second("per_second",99),
    per_minute("per_minute",100),
    per_second("per_second",101),
    psi_per_degree_Fahrenheit("psi_per_degree_Fahrenheit",102),
    radians("radians",103),
    revolutions_per_minute("RPM",104),

    currency1("currency1",105),
    currency2("currency2",106),
    currency3("currency3",107),
    currency4("currency4",108),
    currency5("currency5",109),
    currency6("currency6",110),
    currency7("currency7",111),
    currency8("currency8",112),
    currency9("currency9",113),
    currency10("currency10",114),
    square_inches("square_inches",115),
    square_centimeters("square_cm",116),
    btus_per_pound("btus_per_pound",117),
    centimeters("centimeters",118),
    pounds_mass_per_second("pounds_mass_per_second",119),
    delta_degrees_Fahrenheit("delta_degrees_Fahrenheit",120),
    delta_degrees_Kelvin("delta_degrees_Kelvin",121),

    kilohms("kilohms",122),
    megohms("megohms",123),
    /**
     * From here on many constants carry an empty key. A key lookup cannot tell them apart, so they
     * are reached by code.
     */
    millivolts("",124),
    kilojoules_per_kilogram("kilojoules_per_kilogram",125),
    megajoules("megajoules",126),
    joules_per_degree_Kelvin("joules_per_degree_Kelvin",127),
    joules_per_kilogram_degree_Kelvin("joules_per_kilogram_degree_Kelvin",128),
    kilohertz("kilohertz",129),
    megahertz("megahertz",130),
    per_hour("per_hour",131),
    milliwatts("milliwatts",132),
    hectopascals("hectopascals",133),
    millibars("millibars",134),
    cubic_meters_per_hour("cubic_meters_per_hour",135),
    liters_per_hour("liters_per_hour",136),
    kilowatt_hours_per_square_meter("kilowatt_hours_per_square_meter",137),
    kilowatt_hours_per_square_foot("kilowatt_hours_per_square_foot",138),
    megajoules_per_square_meter("megajoules_per_square_meter",139),
    megajoules_per_square_foot("megajoules_per_square_foot",140),
    watts_per_square_meter_degree_kelvin("watts_per_square_meter_degree_kelvin",141),
    cubic_feet_per_second("CFS",142),
    percent_obscuration_per_foot("",143),
    percent_obscuration_per_meter("",144),
    milliohms("",145),
    megawatt_hours("",146),
    kilo_btus("",147),
    mega_btus("megabtus",148),

    kilojoules_per_kilogram_dry_air("kilojoules_per_kilogram_dry_air",149),
    megajoules_per_kilogram_dry_air("",150),
    kilojoules_per_degree_Kelvin("",151),
    megajoules_per_degree_Kelvin("",152),
    newton("",153),
    grams_per_second("",154),
    grapms_per_minute("",155),
    tons_per_hour("tons_per_hour",156),
    kilo_btus_per_hour("",157),
    hundredths_seconds("",158),
    milliseconds("milliseconds",159),
    newton_meters("",160),
    millimeters_per_second("",161),
    millimeters_per_minute("",162),
    meters_per_minute("",163),
    meters_per_hour("",164),
    cubic_meters_per_minute("cubic_meters_per_minute",165),
    meters_per_second_per_second("",166),
    amperes_per_meter("",167),
    amperes_per_square_meter("",168),
    ampere_square_meter("",169),
    farads("",170),
    henrys("",171),
    ohm_meters("",172),
    siemens("",173),
    siemens_per_meter("",174),
    telsas("",175),
    volts_per_degree_Kelvin("",176),
    volts_per_meter("",177),
    webers("",178),
    candelas("",179),
    candelas_per_square_meter("",180),
    degrees_Kelvin_per_hour("",181),
    degrees_Kelvin_per_minute("",182),
    joule_seconds("",183),
    radians_per_second("",184),
    square_meters_per_Newton("",185),
    kilograms_per_cubic_meter("",186),
    newton_seconds("",187),
    newtons_per_meter("",188),
    watts_per_meter_per_degree_Kelvin("",189),

    microsiemens("",190),
    cubic_feet_per_hour("",191),
    us_gallons_per_hour("",192),
    kilometers("",193),
    micrometers("",194),
    grams("",195),
    milligrams("",196),
    milliliters("",197),
    milliliters_per_second("",198),
    decibels("",199),
    decibels_millivolt("",200),
    decibels_volt("",201),
    millisiemens("",202),
    watt_hours_reactive("",203),
    kilowatt_hours_reactive("",204),
    megawatt_hours_reactive("",205),
    millimeters_of_water("",206),
    per_mille("",207),
    grams_per_gram("",208),
    kilograms_per_kilogram("",209),
    grams_per_kilogram("",210),
    milligrams_per_gram("",211),
    milligrams_per_kilogram("",212),
    grams_per_milliliter("",213),
    grams_per_liter("",214),
    milligrams_per_liter("",215),
    micrograms_per_liter("",216),
    grams_per_cubic_meter("",217),
    milligrams_per_cubic_meter("",218),
    micrograms_per_cubic_meter("",219),
    nanograms_per_cubic_meter("",220),
    grams_per_cubic_centimeter("",221),
    becquerels("",222),
    kilobecquerels("",223),
    megabecquerels("",224),
    gray("",225),
    milligray("",226),
    microgray("",227),
    sieverts("",228),
    millisieverts("",229),
    microsieverts("",230),
    microsieverts_per_hour("",231),
    decibels_a("",232),
    nephelometric_turbidity_unit("",233),
    ph("",234),
    grams_per_square_meter("",235),
    minutes_per_degree_kelvin("",236),

    /**
     * Codes jump from 236 to 4096 here. The int lookup compares exact values, so no code between
     * 237 and 4095 resolves to a constant.
     */
    delta_degrees_Celsius("delta_degrees_Celsius",4096),
    us_kilogallons("us_kilogallons",4097),
    /**
     * Each constant ending in _p repeats a unit declared earlier with an empty key, this time with
     * a key filled in. For example, the key "us_gallons_per_hour" finds this constant, code 4098,
     * and not us_gallons_per_hour at 192.
     */
    us_gallons_per_hour_p("us_gallons_per_hour",4098),
    us_gallons_per_second("us_gallons_per_second",4099),
    us_kilogallons_per_hour("us_kilogallons_per_hour",4100),
    us_kilogallons_per_minute("us_kilogallons_per_minute",4101),
    pounds_per_square_inch_guage("PSIG",4102),
    kilopounds_per_hour("kilopounds_per_hour",4103),
    megabtus_per_hour("megabtus_per_hour",4104),
    millimeters_of_water_p("millimeters_of_water",4105),
    cubic_feet_per_hour_p("cubic_feet_per_hour",4106),
    kilocubic_feet_per_minute("kilocubic_feet_per_minute",4107),
    kilocubic_feet_per_hour("kilocubic_feet_per_hour",4108),
    percent_open("percent_Open",4109),
    kilowatt_hours_per_pulse("kilowatt_hours_per_pulse",4110),
    pulses("pulses",4111),
    kilpounds_mass("kilopounds",4112),
    kilocubic_feet("kilocubic_feet",4113),
    microsiemens_p("uS",4114),
    ph_p("pH",4115),
    microseconds("usec",4116),
    kilocalories_per_minute("kilocalories_per_minute",4117),
    steps("steps",4118),
    megawatt_hours_p("megawatt_hours",4119),
    /**
     * 65535 is the largest code. Like other, it uses the shared key, so it too is reachable only
     * by code.
     */
    other_unsigned("non_breaking_space",65535);



    /**
     * Built once in the static block and handed out by getFirmwareSupportedUnits. Its order is the
     * order of the add calls, not the numeric codes.
     */
    private static List<BACnetEngineeringUnits> firmwareSupportedUnitsList;
    static{
        // Enum constants are created before this block runs, so every constant added below is
        // already non-null.
        firmwareSupportedUnitsList =new ArrayList<BACnetEngineeringUnits>();
        firmwareSupportedUnitsList.add(degrees_Fahrenheit);
        firmwareSupportedUnitsList.add(degrees_Celsius);
        firmwareSupportedUnitsList.add(percent_relative_humidity);
        firmwareSupportedUnitsList.add(percent);
        // percent (98) and percent_open (4109) are both listed, so the list mixes codes from the
        // low range and from 4096 up.
        firmwareSupportedUnitsList.add(percent_open);
        firmwareSupportedUnitsList.add(square_meters);
        firmwareSupportedUnitsList.add(square_feet);
        firmwareSupportedUnitsList.add(milliamperes);
        firmwareSupportedUnitsList.add(amperes);
        firmwareSupportedUnitsList.add(volts);
        firmwareSupportedUnitsList.add(kilowatt_hours);
        firmwareSupportedUnitsList.add(btus);
        firmwareSupportedUnitsList.add(hertz);
        firmwareSupportedUnitsList.add(meters);
        firmwareSupportedUnitsList.add(feet);
        firmwareSupportedUnitsList.add(kilograms);
        firmwareSupportedUnitsList.add(pounds_mass);
        firmwareSupportedUnitsList.add(tons);
        firmwareSupportedUnitsList.add(kilograms_per_hour);
        firmwareSupportedUnitsList.add(pounds_mass_per_hour);
        firmwareSupportedUnitsList.add(parts_per_million);
        firmwareSupportedUnitsList.add(kilowatts);
        firmwareSupportedUnitsList.add(btus_per_hour);
        firmwareSupportedUnitsList.add(tons_refrigeration);
        firmwareSupportedUnitsList.add(pascals);
        firmwareSupportedUnitsList.add(kilopascals);
        firmwareSupportedUnitsList.add(pounds_force_per_square_inch);
        firmwareSupportedUnitsList.add(inches_of_water);
        firmwareSupportedUnitsList.add(millimeters_of_mercury);
        firmwareSupportedUnitsList.add(inches_of_mercury);
        firmwareSupportedUnitsList.add(years);
        firmwareSupportedUnitsList.add(months);
        firmwareSupportedUnitsList.add(weeks);
        firmwareSupportedUnitsList.add(days);
        firmwareSupportedUnitsList.add(hours);
        firmwareSupportedUnitsList.add(minutes);
        firmwareSupportedUnitsList.add(seconds);
        firmwareSupportedUnitsList.add(meters_per_second);
        firmwareSupportedUnitsList.add(feet_per_minute);
        firmwareSupportedUnitsList.add(cubic_feet);
        firmwareSupportedUnitsList.add(cubic_meters);
        firmwareSupportedUnitsList.add(liters);
        firmwareSupportedUnitsList.add(us_gallons);
        firmwareSupportedUnitsList.add(cubic_feet_per_minute);
        firmwareSupportedUnitsList.add(liters_per_second);
        firmwareSupportedUnitsList.add(liters_per_minute);
        firmwareSupportedUnitsList.add(us_gallons_per_minute);
        firmwareSupportedUnitsList.add(revolutions_per_minute);
        firmwareSupportedUnitsList.add(btus_per_pound);
        firmwareSupportedUnitsList.add(delta_degrees_Fahrenheit);
        firmwareSupportedUnitsList.add(cubic_meters_per_hour);
        firmwareSupportedUnitsList.add(liters_per_hour);
        firmwareSupportedUnitsList.add(mega_btus);
        firmwareSupportedUnitsList.add(kilojoules_per_kilogram_dry_air);
        firmwareSupportedUnitsList.add(tons_per_hour);
        firmwareSupportedUnitsList.add(milliseconds);
        firmwareSupportedUnitsList.add(cubic_meters_per_minute);
    }

    /**
     * Linear scan over all constants that returns the first whose code equals the argument; for
     * example, getUnits(64) gives degrees_Fahrenheit.
     */
    public static BACnetEngineeringUnits getUnits(int value) {
        for (BACnetEngineeringUnits baCnetEngineeringUnit : values()) {
            if(baCnetEngineeringUnit.getValue() == value){
                return baCnetEngineeringUnit;
            }
        }
        // Codes not in the table, such as 300 or -2, give null, so callers must check the result.
        return null;
    }

    /**
     * Parses the text as a decimal int and then scans like getUnits(int); for example, "62" gives
     * degrees_Celsius.
     */
    public static BACnetEngineeringUnits getUnits(String value) {
        BACnetEngineeringUnits units = null;
        try {
            // Integer.valueOf throws NumberFormatException for null, blank, non-numeric or
            // out-of-range text such as "12a" or " 62". The catch turns that into a null result.
            Integer valueInt = Integer.valueOf(value);
            for (BACnetEngineeringUnits baCnetEngineeringUnit : values()) {
                // Comparing the int code with the Integer unboxes it, so this is a numeric
                // comparison rather than an identity check.
                if(baCnetEngineeringUnit.getValue() == valueInt){
                    // Unlike the int overload, this does not stop at a match and keeps scanning,
                    // so the last constant with the code would be the one returned.
                    units = baCnetEngineeringUnit;
                }
            }
        } catch (Exception e) {
            units = null;
        }
        return units;
    }

    /**
     * Matches the key exactly, case included, and returns the first constant in declaration order.
     * A null argument matches nothing and gives null, because equals on a non-null key returns
     * false for null.
     */
    public static BACnetEngineeringUnits getUnitsFromDisplayKey(String displayKey) {
        for (BACnetEngineeringUnits baCnetEngineeringUnit : values()) {
            if(baCnetEngineeringUnit.getDisplayKey().equals(displayKey)){
                return baCnetEngineeringUnit;
            }
        }
        return null;
    }

    /**
     * Never null, because every constant is built from a string literal, so callers can call
     * equals on it directly.
     */
    public String getDisplayKey(){
        return displayKey;
    }

    public int getValue(){
        return value;
    }

    /**
     * Java calls this once per constant, in declaration order, while the enum class initialises.
     * It records the key and code that every lookup above reads.
     */
    BACnetEngineeringUnits(String displayKey, int value, Category ... categories){
        this.displayKey = displayKey;
        this.value = value;
    }


    /**
     * Key string matched by getUnitsFromDisplayKey. It may be empty and may repeat across
     * constants.
     */
    String displayKey;
    /**
     * Numeric code matched by both getUnits overloads.
     */
    int value;
    public static enum Category{ Temperature, Pressure };
    List<Category> categories = new ArrayList<Category>();

    public List<Category> getCategories(){
        return categories;
    }

    /**
     * Returns the list instance itself, so every caller shares it and any change one caller makes
     * is seen by the rest.
     */
    public static List<BACnetEngineeringUnits> getFirmwareSupportedUnits(){
        return firmwareSupportedUnitsList;
    }

}
