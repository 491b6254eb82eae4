package com.dalralin.backup.server.web;

import org.junit.Test;

/** The web classes whose string tables are decoded when they load must
 *	load with their tables as they are, blank.
 */
public class WebClassesLoadTest
{
	private static final Class[] CLASSES = {
		com.dalralin.backup.server.web.WebServer.class,
		com.dalralin.backup.server.web.base.BaseWebPage.class,
		com.dalralin.backup.server.web.base.ServerWebPage.class,
		com.dalralin.backup.server.web.rpc.RpcClientFactoryProvider.class,
		com.dalralin.backup.server.web.rpc.ConstantCredentialsAuthenticator.class,
		com.dalralin.backup.server.web.rpc.SuperUserAuthenticator.class,
		com.dalralin.backup.server.web.browser.util.AbstractBrowser.class,
		com.dalralin.backup.server.web.browser.util.OptionSet.class,
		com.dalralin.backup.server.web.browser.HostListOption.class,
		com.dalralin.backup.server.web.option.BooleanUIInputOption.class,
		com.dalralin.backup.server.web.option.IntegerUIInputOption.class,
		com.dalralin.backup.server.web.option.IntegerUISelectOption.class,
		com.dalralin.backup.server.web.option.StringUIInputOption.class,
		com.dalralin.backup.server.web.option.StringUISelectOption.class,
		com.dalralin.backup.server.web.report.MysqlIncrementalReport.class,
		com.dalralin.backup.server.web.util.VolumesFilterValidator.class,
		com.dalralin.backup.server.web.util.licenseUtil.LicenseKeyStatus.class,
		com.dalralin.backup.server.web.util.licenseUtil.LicenseFeatureStatus.class,
		com.dalralin.backup.server.web.util.licenseUtil.LicenseActivation.class,
	};

	@Test(timeout = 30000)
	public void decodingClassesLoad() throws Exception
	{
		for (Class c : CLASSES) {
			Class.forName(c.getName(), true, getClass().getClassLoader());
		}
	}
}
