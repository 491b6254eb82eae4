package com.dalralin.backup.server.web.browser.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class OptionSetTest
{
	/** An option of a test's own, that must be used with the options given. */
	private static CommandOption option(final Set mustUseWith)
	{
		return new CommandOption() {
			public String getDescription() {
				return "";
			}
			public Integer getNumericValue() {
				return Integer.valueOf(0);
			}
			public Set cantUseWith() {
				return Collections.EMPTY_SET;
			}
			public Set mustUseWith() {
				return mustUseWith;
			}
		};
	}

	@Test
	public void anOptionAddedWithTheOneItNeedsIsAccepted()
	{
		CommandOption needed = option(Collections.EMPTY_SET);
		CommandOption needing = option(Collections.singleton(needed));
		OptionSet options = new OptionSet();

		options.addAll(Arrays.asList(needing, needed));

		assertEquals(2, options.size());
	}
}
