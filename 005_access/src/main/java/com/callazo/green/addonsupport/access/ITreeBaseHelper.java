package com.callazo.green.addonsupport.access;

interface ITreeBaseHelper {
}
