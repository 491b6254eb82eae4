/*
 * Page variant of BaseRunPage that supplies its own page name, computed once in the static
 * initializer, and clears storagePool before the base initialization runs; display text and
 * recycling are left to the base class.
 */
package com.dalralin.backup.server.web.archiverun;

import com.dalralin.util.web.WebException;

import org.apache.log4j.Logger;

public class ArchiveRunPageExt extends BaseRunPage {
	public static final String	pageName;
	private static Logger		logger;
	static {
		{
			char[] arr_3_ = "".toCharArray();
			for (int i = 0; i < arr_3_.length; i++) {
				int i_1_ = i;
				arr_3_[i_1_] = (char) (arr_3_[i_1_] ^ (i % 5 == 0 ? 2
						: (i % 5 == 1 ? 95
								: (i % 5 == 2 ? 10
										: (i % 5 == 3 ? 81 : 74)))));
			}
			pageName = String.valueOf(arr_3_).intern();
		}
		logger = Logger.getLogger(ArchiveRunPageExt.class.getName());
	}

	@Override
	public String getPageName() {
		return pageName;
	}

	@Override
	public String getDisplayText() {
		return super.getDisplayText();
	}

	@Override
	protected void initPage() throws WebException {
		storagePool = null;
		super.initPage();
	}

	@Override
	public void recycle() throws Exception {
		super.recycle();
	}
}
