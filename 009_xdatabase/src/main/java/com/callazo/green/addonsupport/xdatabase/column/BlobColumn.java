/*
 * Binary column typed byte[]; it extends plain Column, not StandardColumn, so it has no ordering
 * or expression assignment.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLBlob;

public interface BlobColumn extends SQLBlob, Column<byte[]> {
}
