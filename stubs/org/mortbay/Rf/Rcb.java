package org.mortbay.Rf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.mortbay.util.Resource;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link Resource}
 * (jetty:org.mortbay.jetty:5.1.10). Resource is abstract and Jetty picks the
 * concrete kind itself, so this hands every call on to the resource that
 * {@link Resource#newResource(URL)} made; Ra(URL) is the alias of newResource.
 */
public class Rcb
	extends Resource
{
	private static final long serialVersionUID = 1L;

	private final Resource resource;

	protected Rcb(final Resource resource)
	{
		this.resource = resource;
	}

	/** newResource(URL); null for a null URL, as the real one. */
	public static Rcb Ra(final URL url) throws IOException
	{
		final Resource r = newResource(url);
		return r == null ? null : new Rcb(r);
	}

	@Override
	public void release() { resource.release(); }

	@Override
	public boolean exists() { return resource.exists(); }

	@Override
	public boolean isDirectory() { return resource.isDirectory(); }

	@Override
	public long lastModified() { return resource.lastModified(); }

	@Override
	public long length() { return resource.length(); }

	@Override
	public URL getURL() { return resource.getURL(); }

	@Override
	public File getFile() throws IOException { return resource.getFile(); }

	@Override
	public String getName() { return resource.getName(); }

	@Override
	public InputStream getInputStream() throws IOException { return resource.getInputStream(); }

	@Override
	public OutputStream getOutputStream() throws IOException, SecurityException { return resource.getOutputStream(); }

	@Override
	public boolean delete() throws SecurityException { return resource.delete(); }

	@Override
	public boolean renameTo(final Resource dest) throws SecurityException
	{
		return resource.renameTo(dest instanceof Rcb ? ((Rcb) dest).resource : dest);
	}

	@Override
	public String[] list() { return resource.list(); }

	@Override
	public Resource addPath(final String path) throws IOException { return resource.addPath(path); }

	@Override
	public URL getAlias() { return resource.getAlias(); }

	@Override
	public String toString() { return resource.toString(); }
}
