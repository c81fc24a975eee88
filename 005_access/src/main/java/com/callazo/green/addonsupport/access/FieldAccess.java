package com.callazo.green.addonsupport.access;

public abstract class FieldAccess {
}
