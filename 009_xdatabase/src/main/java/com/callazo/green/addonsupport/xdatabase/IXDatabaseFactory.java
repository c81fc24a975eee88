package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the XDatabase that stores and reads connection infos by key.
 */
interface IXDatabaseFactory {
    @NotNull
    XDatabase newXDatabase();
}
