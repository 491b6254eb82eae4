package org.apache.Ra;

import org.apache.regexp.RE;

/**
 * Stub: obfuscated name of jakarta regexp's {@link RE}
 * (jakarta-regexp:jakarta-regexp:1.4); the R* members are aliases of the real ones.
 */
public class Rd
	extends RE
{
	private static final long serialVersionUID = 1L;

	public Rd(final String pattern)
	{
		super(pattern);
	}

	public Rd(final String pattern, final int matchFlags)
	{
		super(pattern, matchFlags);
	}

	/** subst: replace every match in the input */
	public String Ra(final String substituteIn, final String substitution) { return subst(substituteIn, substitution); }

	/** match */
	public boolean Rc(final String search) { return match(search); }
}
