package com.callazo.green.core.database;

/*package*/ class TrendDBClosure
{

}
