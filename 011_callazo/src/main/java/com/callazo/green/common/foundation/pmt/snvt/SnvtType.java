/*
 * Lists SNVT types, each with a numeric identifier and the count of elements its value carries. It
 * maps numbers or numeric strings back to a constant. Lookups scan values() in declaration order
 * and return the first match. Select, numbered -1, is returned for unknown numbers and for text
 * that does not parse. toString appends the number in parentheses only for numbers of 1 or more,
 * so the placeholder prints bare.
 */
package com.callazo.green.common.foundation.pmt.snvt;

import java.util.ArrayList;
import java.util.List;

public enum SnvtType {
    /**
     * Placeholder with a negative number; it is the fallback of both lookups and the only constant
     * whose toString has no number.
     */
    Select(-1,1),
    SNVT_amp(1,1),
    SNVT_amp_mil(2,1),
    SNVT_angle(3,1),
    SNVT_angle_vel(4,1),
    SNVT_btu_kilo(5,1),
    SNVT_btu_mega(6,1),
    SNVT_char_ascii(7,1),
    SNVT_count(8,1),
    SNVT_count_inc(9,1),
    SNVT_date_day(11,1),
    SNVT_elec_kwh(13,1),
    SNVT_elec_whr(14,1),
    SNVT_flow(15,1),
    SNVT_flow_mil(16,1),
    SNVT_length(17,1),
    SNVT_length_kilo(18,1),
    SNVT_length_micr(19,1),
    SNVT_length_mil(20,1),
    SNVT_lev_cont(21,1),
    SNVT_lev_disc(22,1),
    SNVT_mass(23,1),
    SNVT_mass_kilo(24,1),
    SNVT_mass_mega(25,1),
    SNVT_mass_mil(26,1),
    SNVT_power(27,1),
    SNVT_power_kilo(28,1),
    SNVT_ppm(29,1),
    SNVT_press(30,1),
    SNVT_res(31,1),
    SNVT_res_kilo(32,1),
    SNVT_sound_db(33,1),
    SNVT_speed(34,1),
    SNVT_speed_mil(35,1),
    SNVT_telcom(38,1),
    SNVT_temp(39,1),
    SNVT_vol(41,1),
    SNVT_vol_kilo(42,1),
    SNVT_vol_mil(43,1),
    SNVT_volt(44,1),
    SNVT_volt_dbmv(45,1),
    SNVT_volt_kilo(46,1),
    SNVT_volt_mil(47,1),
    SNVT_amp_f(48,1),
    SNVT_angle_f(49,1),
    SNVT_angle_vel_f(50,1),
    SNVT_angle_count_f(51,1),
    SNVT_angle_count_inc_f(52,1),
    SNVT_flow_f(53,1),
    SNVT_length_f(54,1),
    SNVT_lev_cont_f(55,1),
    SNVT_mass_f(56,1),
    SNVT_power_f(57,1),
    SNVT_ppm_f(58,1),
    SNVT_press_f(59,1),
    SNVT_res_f(60,1),
    SNVT_sound_db_f(61,1),
    SNVT_speed_f(62,1),
    SNVT_temp_f(63,1),
    SNVT_time_f(64,1),
    SNVT_vol_f(65,1),
    SNVT_volt_f(66,1),
    SNVT_btu_f(67,1),
    SNVT_elec_whr_f(68,1),
    SNVT_config_src(69,1),
    SNVT_grammage(71,1),
    SNVT_grammage_f(72,1),
    SNVT_freq_f(75,1),
    SNVT_freq_hz(76,1),
    SNVT_freq_kilohz(77,1),
    SNVT_freq_milhz(78,1),
    SNVT_lux(79,1),
    SNVT_lev_percent(81,1),
    SNVT_multiplier(82,1),
    /**
     * Counts above one mark multi-field types; exactly ten constants have them, and they are the
     * same ten that SnvtOutlet maps to dedicated factories.
     */
    SNVT_state(83,2),
    SNVT_time_stamp(84,6),
    SNVT_elapsed_tm(87,5),
    SNVT_switch(95,2),
    SNVT_override(97,1),
    SNVT_pwr_fact(98,1),
    SNVT_pwr_fact_f(99,1),
    SNVT_pwr_density(100,1),
    SNVT_pwr_density_f(101,1),
    SNVT_rpm(102,1),
    SNVT_hvac_emerg(103,1),
    SNVT_angle_deg(104,1),
    SNVT_temp_p(105,1),
    SNVT_temp_setpt(106,6),
    SNVT_time_sec(107,1),
    SNVT_hvac_mode(108,1),
    SNVT_occupancy(109,1),
    SNVT_area(110,1),
    SNVT_hvac_overid(111,3),
    SNVT_hvac_status(112,7),
    SNVT_press_p(113,1),
    SNVT_address(114,1),
    SNVT_evap_state(118,1),
    SNVT_therm_mode(119,1),
    SNVT_defr_mode(120,1),
    SNVT_defr_term(121,1),
    SNVT_defr_state(122,1),
    SNVT_time_min(123,1),
    SNVT_time_hour(124,1),
    SNVT_ph(125,1),
    SNVT_ph_f(126,1),
    SNVT_chlr_status(127,3), //special
    SNVT_tod_event(128,3),   //special
    SNVT_smo_obscur(129,1),
    SNVT_fire_test(130,1),
    SNVT_temp_ror(131,1),
    SNVT_fire_init(132,1),
    SNVT_fire_indcte(133,1),
    SNVT_volt_ac(138,1),
    SNVT_amp_ac(139,1),
    SNVT_turbidity(143,1),
    SNVT_turbidity_f(144,1),
    SNVT_hvac_type(145,1),
    SNVT_elec_kwh_l(146,1),
    SNVT_temp_diff_p(147,1),
    SNVT_enthalpy(153,1),
    SNVT_gfci_status(154,1),
    SNVT_motor_state(155,1),
    SNVT_abs_humid(160,1),
    SNVT_flow_p(161,1),
    SNVT_dev_c_mode(162,1),
    SNVT_valve_mode(163,1),
    SNVT_state_64(165,4);             //handled specially

    /**
     * Numbers are not contiguous (10 and 12 are absent), so they differ from ordinal(); e.g.
     * SNVT_date_day has ordinal 10 but number 11.
     */
    Integer number;
    Integer elementCount;

    private SnvtType(Integer number,Integer elementCount){
        this.number = number;
        this.elementCount = elementCount;
    }

    public Integer getNumber(){
        return this.number;
    }
    public String getNumberAsString(){return Integer.toString(this.number);}
    public Integer getElementCount(){return elementCount;}

    public static SnvtType getSnvtType(Integer number){
        for(SnvtType snvtType: SnvtType.values()){
            // equals compares values, so any boxed Integer with a matching value is found. A null
            // argument matches nothing and yields Select.
            if(snvtType.getNumber().equals(number))
                return snvtType;
        }
        return SnvtType.Select;
    }

    public static SnvtType getSnvtType(String numberString){
        try{
            // parseInt rejects null, blanks, padded text and non-digits with
            // NumberFormatException, and the catch turns that into Select; e.g. "106" gives
            // SNVT_temp_setpt and "abc" gives Select.
            Integer number = Integer.parseInt(numberString);
            return getSnvtType(number);
        }catch(Exception e){
            return SnvtType.Select;
        }
    }

    //prints each distinct element count greater than one
    public static void main(String[] args){
        // Walking the constants in declaration order, this prints 2, 6, 5, 3, 7, 4, each count the
        // first time it appears.
        List<Integer>  numbers = new ArrayList<Integer>();
        for(SnvtType type: SnvtType.values()){
            Integer elementCount = type.getElementCount();
            if(elementCount>1 && !numbers.contains(elementCount)){
                System.out.println(elementCount);
                numbers.add(elementCount);
            }
        }
    }

    @Override
    public String toString(){
        // number is unboxed for the comparison; e.g. SNVT_temp prints SNVT_temp(39) while Select
        // prints just Select.
        return  number < 1? super.toString() : super.toString() + "(" + number +")";
    }

}
