package com.callazo.green.addonsupport.access;

public interface Tree {
}
