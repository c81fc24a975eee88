package com.callazo.salamander.foundation.types;

/**
 *  Fixed values so we can safely assume one of the identifiers that follow
 *  is a magic number that always means the same type throughout the app.
 */
public interface PointConstants {
    /**
     * Fixed ints 0 to 10; stored values rely on these numbers, so never renumber.
     */
    int AI = 0;
    int AO = 1;
    int BI = 2;
    int BO = 3;
    int AV = 4;
    int BV = 5;
    int LOOP = 6;
    int SCHED = 7;
    int TREND = 8;
    int ALARM = 9;
    int SHOW_ON_GRAPHIC = 10;
}
