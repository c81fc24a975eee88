/*
 * Maps an access specifier's access method to a field access implementation for one
 * FieldDataSession. Each kind is created on first request and then reused by this factory. The fds
 * argument of a getter matters only for that first creation; later calls return the cached
 * instance.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.data.AccessSpecifier;

public class FieldAccessFactory
{
	FieldAccess bacnetFileFieldAccess = null;
	FieldAccess bacnetPropFieldAccess = null;
	FieldAccess cmnetFileFieldAccess = null;
	FieldAccess cmnetSpecialFieldAccess = null;
	FieldAccess ccnHandshakeFieldAccess = null;

	FieldDataSession fds;
	
	public FieldAccessFactory(FieldDataSession fds)
	{
		this.fds = fds;		
	}
	
	public FieldAccess getFieldAccess(AccessSpecifier access) throws FieldAccessException
	{
		AccessMethod method = access.getMethodAsEnum();
		
		if (method == AccessMethod.ACCESS_METHOD_BFILE) {
            // A BFILE access that needs pre-fresh goes through the handshake access; every other
            // BFILE access goes straight to the file access.
            if (access.getNeedsPreFresh())
                return getCcnHandshakeFieldAccess(fds);
			else
                return getBACnetFileFieldAccess(fds);
        }
		else if (method == AccessMethod.ACCESS_METHOD_BOBJ || method == AccessMethod.ACCESS_METHOD_BPROP)
			return getBACnetPropFieldAccess(fds);
		else if (method == AccessMethod.ACCESS_METHOD_CMNET)            
			return getCMnetFileFieldAccess(fds);
		else if (method == AccessMethod.ACCESS_METHOD_CMEM)
			return getCMnetSpecialFieldAccess(fds);
		else
			throw new FieldAccessException("Unknown access method.  No field access supported for "+method);
	}
	
	/**
	 * Always gives the plain file access; CcnHandshakeCallback uses it to upload once the
	 * handshake succeeds, so that upload cannot start another handshake.
	 */
	protected FieldAccess getBACnetFieldAccess(FieldDataSession fds)
	{
		return getBACnetFileFieldAccess(fds);
	}

    private FieldAccess getCcnHandshakeFieldAccess(FieldDataSession fds) {
        if (ccnHandshakeFieldAccess == null)
			ccnHandshakeFieldAccess = new CcnHandshakeFieldAccess(fds);
		return ccnHandshakeFieldAccess;
    }

	private FieldAccess getBACnetFileFieldAccess(FieldDataSession fds) {
		if (bacnetFileFieldAccess == null)
			bacnetFileFieldAccess = new BACnetFileFieldAccess(fds);
		return bacnetFileFieldAccess;					
	}
	
	private FieldAccess getBACnetPropFieldAccess(FieldDataSession fds) {
		if (bacnetPropFieldAccess == null)
			bacnetPropFieldAccess = new BACnetPropFieldAccess(fds);
		return bacnetPropFieldAccess;					
	}
	
	private FieldAccess getCMnetFileFieldAccess(FieldDataSession fds) {
		if (cmnetFileFieldAccess == null)
			cmnetFileFieldAccess = new CMnetFileFieldAccess(fds);
		return cmnetFileFieldAccess;					
	}
	
	private FieldAccess getCMnetSpecialFieldAccess(FieldDataSession fds) {
		if (cmnetSpecialFieldAccess == null)
			cmnetSpecialFieldAccess = new CMnetSpecialFieldAccess(fds);
		return cmnetSpecialFieldAccess;					
	}
}
