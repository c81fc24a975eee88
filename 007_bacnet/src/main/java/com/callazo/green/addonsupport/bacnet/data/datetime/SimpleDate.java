package com.callazo.green.addonsupport.bacnet.data.datetime;

public abstract class SimpleDate {
}
