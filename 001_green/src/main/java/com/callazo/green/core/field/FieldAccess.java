/*
 * Declares the operations every kind of field access offers: downloading one access specifier,
 * uploading one or a list, and the cache upload forms. FieldAccessFactory picks the
 * implementation, and each call carries a priority.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.data.AccessSpecifier;

import java.util.List;

public interface FieldAccess
{
	void download(AccessSpecifier accessSpecifier, int priority) throws CJException;
	void upload(AccessSpecifier accessSpecifier, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException;
	void uploadFileDeferred(List accessList,  boolean waitForReturn, CJServiceRequestMonitor monitor,int priority) throws CJException;
	void uploadCache(AccessSpecifier accessSpecifier, boolean waitForReturn, int priority) throws CJException;
	void uploadCacheDeferred(List accessList, boolean waitForReturn, boolean isUpload, int priority) throws CJException;
}
