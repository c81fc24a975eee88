package com.callazo.green.addonsupport.access;

public interface WritableSystemAccess extends SystemAccess {
}
