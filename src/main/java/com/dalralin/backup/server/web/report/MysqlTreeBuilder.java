/*
 * Builds the report trees for a host's MySQL backups: the host root with its instances, the sets
 * under an instance, the incrementals under a set, and items read from an XML document. Every tree
 * item's key is a request string built by ReportRequest, and the next call parses that key with
 * parseRequest to learn which instance, set, incremental or XML item to expand. Records come from
 * PeerClientFactory peer clients; a not-found result from a list query counts as no children, and
 * other OM errors become WebException. The inherited verbose flag and the static ScreenState.depth
 * counter are shared state that several builders read and change.
 */
package com.dalralin.backup.server.web.report;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.report.ReportRequest;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;
import com.dalralin.util.web.util.xml.TreeItemContainer;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MysqlTreeBuilder extends AbstractReportHandler
{
	private Logger logger= Logger.getLogger(MysqlTreeBuilder.class.getName());

	public MysqlTreeBuilder(User u,Host h)
	{
		super(u,h);
	}
	/**
	 * Key for the host root: strings[17] fills the instance field and -1 marks every other field
	 * as unset.
	 */
	public static String buildRootKey()
	{
		ReportRequest rc= new ReportRequest();
		rc.init(strings[17], -1L, -1L, -1L, -1L);
		return rc.toRequestString();
	}
	/**
	 * Same as the root key but with the set ID filled in, so parsing it yields a set without an
	 * incremental or item index.
	 */
	public static String buildSetKey(Set s)
	{
        ReportRequest rc= new ReportRequest();
        rc.init(strings[17], s.getSetID(),-1L,-1L,-1L);
        return rc.toRequestString();
	}
	/**
	 * Builds a one-root tree labelled with the host name and adds one child per MySQL instance of
	 * the host.
	 */
	public Tree buildTree(boolean useForwardButton)
	throws WebException
	{
		Tree t=null;
		TreeItem root=null;
		String key=null;
		Records instances=null;
		Object instance=null;
		int rootSize=0;
		boolean hasInstances=false;
		try
		{
			// Offset 0 and a limit of Integer.MAX_VALUE request every instance in a single page.
			instances=PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHost(host, 0,Integer.MAX_VALUE);
			hasInstances=true;
		}
		catch(OMException e)
		{
			// A null message becomes an empty string so the concatenation does not produce the
			// text "null".
			String msg=e.getMessage();
			if(msg==null)
				msg="";
			throw new WebException(strings[10]+msg, e);
		}
		catch(OMNotFoundException e)
		{

			// A host with no instances is not an error here: the root is marked as a leaf instead.
			hasInstances=false;
		}


		t= new Tree("");

		key=buildRootKey();
		root= new TreeItem(key,host.getHostName());
		if(hasInstances)
		{
			root.addAttribute(attrExpandable);
			if(verbose)
				root.addAttribute(attrLeaf);
		}
		else
		{
			root.addAttribute(attrLeaf);
		}
		
		root.setImageAttribute(imageRoot);
		root.addAttribute(attrEnabled);

		if(hasInstances)
		{
			rootSize=instances.getTotalRecordsAvailable();
			for(int i=0;i<rootSize;i++)
			{
				instance=instances.get(i);
				addInstanceItem(root,(MYSQLInstance)instance,useForwardButton);
				// When verbose is set, only the first instance is added.
				if(verbose)
					break;
			}
		}
		t.addChild(root);
		return t;
	}
	/**
	 * Expands an instance key into one item per set of the host, each keyed by that instance and
	 * the set.
	 */
	public Tree buildSetsTree(String key)
	throws WebException
	{
		// addSetItem may flip the flag, so the loop keeps the value read here
		boolean stopAfterFirst=verbose;
		Tree t=null;
		ReportRequest rc= null;
		MYSQLInstance inst=null;
		Records sets=null;
		Set s=null;
		int setsSize=0;
		boolean hasChildren=false;
		
		t= new Tree(key);
		rc=parseRequest(key);
		try
		{
			// The instance ID from the key is rebuilt as a UUID for the primary-key lookup;
			// failing to find the instance is fatal, unlike an empty set list.
			inst=PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(new UUID(rc.getInstanceId()));
		}
		catch(OMException e)
		{
			throw new WebException(strings[5], e);
		}
		catch(OMNotFoundException e)
		{
			throw new WebException(strings[4], e);
		}

		try
		{
			sets=PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host, 0,Integer.MAX_VALUE);
			hasChildren=true;
		}
		catch(OMException e)
		{
			throw new WebException(strings[6], e);
		}
		catch(OMNotFoundException e)
		{
			hasChildren=false;
		}

		if(hasChildren)
		{
			setsSize=sets.getTotalRecordsAvailable();
			for(int i=0;i<setsSize;i++)
			{
				s=(Set)sets.elementAt(i);
				// A set is skipped only when the user is a CP user and the set uses encryption;
				// for example, a non-CP user sees encrypted sets, while a CP user sees only
				// unencrypted ones.
				if(!user.isCPUser() || !s.isUsingEncryption())
					addSetItem(t,s,inst,true);
				if(stopAfterFirst)
					break;
			}
		}
		return t;
	}
	/**
	 * Expands a set key into one item per incremental matching the key's instance and set on this
	 * host.
	 */
	public Tree buildIncrementalsTree(String key)
	throws WebException
	{
		Tree t=null;
		ReportRequest rc= null;
		Records incrementals=null;
		MYSQLIncremental incremental=null;
		int incrementalsSize=0;
		boolean hasChildren=false;
		UUID instanceId=null;
		
		t= new Tree(key);
		rc=parseRequest(key);
		
		instanceId= new UUID(rc.getInstanceId());
		
		// load incrementals
		try
		{
			// The query takes each UUID as its most and least significant 64-bit halves rather
			// than as objects.
			incrementals=PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetAllByInstanceHostSet(instanceId.getMostSignificantBits(), instanceId.getLeastSignificantBits(), host.getHostID().getMostSignificantBits(), host.getHostID().getLeastSignificantBits(), rc.getSetId(),
					0,Integer.MAX_VALUE);
			hasChildren=true;
		}
		catch(OMException e)
		{
			throw new WebException(strings[3], e);
		}
		catch(OMNotFoundException e)
		{
			hasChildren=false;
		}
		if(hasChildren)
		{
			incrementalsSize=incrementals.getTotalRecordsAvailable();
			for(int i=0;i<incrementalsSize;i++)
			{
				incremental=(MYSQLIncremental)incrementals.elementAt(i);
				// The instance passed on comes from each incremental record, not from the parsed
				// key.
				addIncrementalItem(t,rc.getSetId(),incremental.getMysqlInstance(),incremental,true);
				if(verbose)
					break;
			}
		}
		return t;
	}
	/**
	 * Builds items from an XML document in two modes chosen by the key's item index; the key is
	 * parsed before the null check, so a null document still requires a parseable key.
	 */
	public Tree buildXmlTree(Document doc,String key,int parsingMode)
	throws WebException
	{
		ReportRequest rc= parseRequest(key);
		Tree t= new Tree(key);
		NodeList nodeList=null;
		boolean updateItemIndex=false;
		boolean hasChildren=false;
		long incrementalId=-1L;
		String itemName=null;
		
		if(doc==null)
			return null;

		// Normalizing merges adjacent text nodes, so the first child read for an item name holds
		// the whole text.
		doc.getDocumentElement().normalize(); 

		// Index -1 means top level: each strings[8] element becomes an item, and all of them are
		// expandable when any exist.
		if(rc.getItemIndex()==-1L)
		{
			nodeList=doc.getElementsByTagName(strings[8]);
			if(nodeList.getLength()>0)
				hasChildren=true;
			updateItemIndex=true;
			incrementalId=-1L;
		}
		else
		{
			Element e=null;
			Node itemNode=null;
			// Otherwise the key's item index selects one strings[8] element, and its strings[9]
			// descendants become leaf items because hasChildren stays false.
			itemNode=doc.getElementsByTagName(strings[8]).item((int)rc.getItemIndex());
			if(itemNode.getNodeType()==Node.ELEMENT_NODE)
				e = (Element)itemNode;
			nodeList=e.getElementsByTagName(strings[9]);
			incrementalId=rc.getItemIndex();
		}
		for (int s = 0; s < nodeList.getLength(); s++) 
		{
			Node itemNode = nodeList.item(s);
			if(itemNode.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element)itemNode;
				// The name is the text of the first child of the first strings[7] element; it is
				// XML-escaped here and HTML-escaped again in addXmlItem.
				itemName=element.getElementsByTagName(strings[7]).item(0).getChildNodes().item(0).getNodeValue();
				itemName=StringEscapeUtils.escapeXml(itemName);
				if(updateItemIndex)
				{
					// At top level the element position becomes the parent ID and the child ID is
					// -1, which gives the group image.
					addXmlItem(rc,t,Long.valueOf(s),Long.valueOf(-1L),itemName,hasChildren,parsingMode);
					if(verbose)
						addXmlItem(rc,t,incrementalId,Long.valueOf(s),itemName,hasChildren,parsingMode);
				}
				else
				{
					// In nested mode the parent is the selected item index and the child is this
					// element's position.
					addXmlItem(rc,t,incrementalId,Long.valueOf(s),itemName,hasChildren,parsingMode);
				}
			}
			if(verbose)
				break;
		}
		return t;
	}
	/**
	 * The key keeps the set, instance and incremental from the incoming request and replaces only
	 * the parent and child IDs; parsing mode 1 also marks the item selected.
	 */
	protected void addXmlItem(ReportRequest rc,TreeItemContainer container,Long parentId,Long childId,String name,boolean hasChildren,int parsingMode)
	{
		TreeItem ti=null;
		String key=null;

		key=buildRequestString(Long.valueOf(rc.getSetId()), rc.getInstanceId(), Long.valueOf(rc.getIncrementalId()),parentId,childId);
		ti= new TreeItem(key,StringEscapeUtils.escapeHtml(name));
		if(childId.longValue()==-1L)
		{
			ti.setImageAttribute(imageGroup);
			if(verbose)
				ti.setImageAttribute(imageItem);
		}
		else
			ti.setImageAttribute(imageItem);

		if(hasChildren)
		{
			ti.addAttribute(attrExpandable);
			if(verbose)
				ti.addAttribute(attrLeaf);
		}
		else
			ti.addAttribute(attrLeaf);
		
		if(parsingMode==1)
			ti.addAttribute(attrSelected);
		container.addChild(ti);
	}
	/**
	 * Adds a set item that is expandable only when the instance has at least one incremental for
	 * this host and set.
	 */
	protected void addSetItem(TreeItemContainer container,Set set,MYSQLInstance instance,boolean useForwardButton)
	throws WebException
	{
		ReportRequest rc= null;
		TreeItem ti=null;
		boolean hasChildren=false;
		long count=0;

		rc= new ReportRequest();
		try
		{
			// Only OMException is caught; a count of 0 leaves the item a leaf.
			count=PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetCountByInstanceHostSet(instance, host, set, 0, Integer.MAX_VALUE);
			if(count>0)
				hasChildren=true;
		}
		catch(OMException e)
		{
			throw new WebException(strings[3], e);
		}
		rc.init(instance.getMysqlInstanceID().toString(), set.getSetID(), -1L, -1L, -1L);
		ti= new TreeItem(rc.toRequestString(),strings[0]+set.getSetID());
		if(hasChildren)
		{
			ti.addAttribute(attrExpandable);
			ti.addUserData(strings[2], "");
			if(verbose)
			{
				ti.addAttribute(attrLeaf);
				ti.addUserData(strings[2], "");
			}
		}
		else
		{
			ti.addAttribute(attrLeaf);
			ti.addUserData(strings[2], "");
		}
		ti.setImageAttribute(imageSet);
        ti.addAttribute(attrEnabled);
        
		// The set ID is also stored as user data under strings[1] beside the key.
		ti.addUserData(strings[1],set.getSetID());

		container.addChild(ti);

        // Each added set toggles the shared verbose flag whenever ScreenState.depth is nonzero,
        // which is why buildSetsTree reads the flag once before its loop.
        if(ScreenState.depth!=0)
            verbose=!verbose;
	}

	/**
	 * Adds an instance item keyed by the instance ID alone; the set query serves only to decide
	 * whether the item is expandable.
	 */
	protected void addInstanceItem(TreeItemContainer container,MYSQLInstance instance,boolean useForwardButton)
	throws WebException
	{
		ReportRequest rc= null;
		TreeItem ti=null;
		boolean hasSets=true;
		
		rc= new ReportRequest();
		try
		{
			// The returned records are not used; a not-found result alone switches the item to a
			// leaf.
			PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
			hasSets=true;
		}
		catch(OMException e)
		{
			throw new WebException(strings[6], e);
		}
		catch(OMNotFoundException e)
		{
			hasSets=false;
		}

		rc.init(instance.getMysqlInstanceID().toString(), -1L, -1L, -1L, -1L);
		ti= new TreeItem(rc.toRequestString(),StringEscapeUtils.escapeHtml(instance.getDescription()));
		if(hasSets)
		{
			ti.addUserData(strings[2], "");
			ti.addAttribute(attrExpandable);
			if(verbose)
			{
				ti.addAttribute(attrLeaf);
				ti.addUserData(strings[2], "");
			}
		}
		else
		{
			ti.addAttribute(attrLeaf);
			ti.addUserData(strings[2],"");
		}
		ti.setImageAttribute(imageInstance);
        ti.addAttribute(attrEnabled);
        
		container.addChild(ti);
        
	}

	/**
	 * Adds an always-expandable incremental item labelled with the incremental ID, the strings[14]
	 * separator and its creation time; for ID 42 the label starts with "42".
	 */
	protected void addIncrementalItem(TreeItemContainer container,long setId,MYSQLInstance instance,MYSQLIncremental incremental,boolean useForwardButton)
	throws WebException
	{
		ReportRequest rc= null;
		TreeItem ti=null;
		FastDateFormat formatter=null;
		StringBuffer sb=null;
		
		rc= new ReportRequest();
		// The pattern strings[12] is applied in the JVM's default time zone and locale;
		// getInstance returns cached thread-safe formatters.
		formatter = FastDateFormat.getInstance(strings[12], TimeZone.getDefault(), Locale.getDefault());
		
		rc.init(instance.getMysqlInstanceID().toString(), setId, incremental.getIncremental().getIncrementalID(), -1L, -1L);
		
		sb= new StringBuffer();
		sb.append("");
		sb.append(incremental.getIncremental().getIncrementalID());
		sb.append(strings[14]);
		sb.append(formatter.format(incremental.getIncremental().getTimeIncrementalCreated()));
		
		ti= new TreeItem(rc.toRequestString(),sb.toString());
		ti.addAttribute(attrExpandable);
		ti.setImageAttribute(imageIncremental);
		
		ti.addUserData(strings[13],incremental.getIncremental().getIncrementalID());
		ti.addUserData(strings[15], "");
		ti.addUserData(strings[2], "");
		ti.addUserData(strings[11], "");
		ti.addUserData(strings[16], "");
		container.addChild(ti);
		
		
		// ScreenState.depth is static, so this increment is seen by every later addSetItem call.
		if(verbose)
		{
			ScreenState.depth++;
		}
		
	}
	
	/**
	 * Table of 18 entries built once at class load from encoded literals; code throughout this
	 * class reads it by index.
	 */
	private final static String[] strings;
	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] out = new String[18];
		for (int i = 0; i < out.length; i++)
			out[i] = decode(encoded[i]);
		strings = out;
	}
	// undoes the XOR applied to the string table
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 59;
					break;
				case 1:
					key = 6;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 51;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the canonical shared instance of each string.
		return new String(chars).intern();
	}
}
