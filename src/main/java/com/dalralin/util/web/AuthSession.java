package com.dalralin.util.web;

import com.dalralin.util.web.util.Parameters;

/** Interface defining an authentication session. A session may be
 *	invalid, valid (ready to authorize) or authorized.
 */
public interface AuthSession
{
	////////////////////////////////////////////////////////////
	// State data
	////////////////////////////////////////////////////////////

	/** Return the parameters used to populate this authentication session. */
	public Parameters getSessionParams();
	
	/** Set the parameters used to populate this authentication session. */
	public void setSessionParams(Parameters p); 
	
	/** True if this session is authorized. */
	public boolean isAuthorized();
	
	/** True if this session is valid. If a session is in a valid state
	 *	then it is ready to be authorized.
	 */
	public boolean isValid();

	////////////////////////////////////////////////////////////
	// State transitions
	////////////////////////////////////////////////////////////
	
	/** Determine if the given credentials authorize this session.
	 *	@throws Exception Thrown if an error occured or if 
	 *		the credentials cause this session to become invalid.
	 *	@return True if these credentials make this session authorized.
	 */
	public boolean authorize(final String credentials)
		throws Exception;
	
	////////////////////////////////////////////////////////////
	// Internal logic
	////////////////////////////////////////////////////////////
	
	/** If this session is invalid then find out why. */
	public String getInvalidMessage(); 
	
}
