/*
 * Loads the stored XML report for one MySQL incremental backup and returns it as a DOM Document.
 * fetchDocument runs four lookups in a fixed order, each needing the one before: the set by id on
 * this handler's host, the MySQL instance by agent UUID, the incremental within that set and the
 * instance's partition, then the MySQL incremental for that instance and incremental. It then
 * locates the set's storage file, opens the named entry in it and parses it. Each failure is
 * rethrown as a WebException whose text is a table entry followed by the cause's message.
 * documentToString renders a Document back to text.
 */
package com.dalralin.backup.server.web.report;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.header.HeaderFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.report.ReportRequest;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class MysqlIncrementalReport extends AbstractReportHandler {
	private Logger logger = Logger.getLogger(MysqlIncrementalReport.class.getName());
	
	public MysqlIncrementalReport(User paramUser, Host paramHost){
		super(paramUser,paramHost);
	}
	

	/**
	 * Only the agent UUID, set id and incremental id from the request are used; offset and limit
	 * are ignored by this handler.
	 */
	public Document loadDocument(String paramString) throws WebException {
		ReportRequest request = parseRequest(paramString);
		return this.fetchDocument(request.getAgentUUID(), request.getSetId(), request.getIncrementalId());
	}

	public Document fetchDocument(String agentIdentifier,long partitionId,long incrementalId) throws WebException {
		Set set;
		try {
			// The set is looked up on this handler's host, so an id that belongs to another host
			// ends in the not-found branch.
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(partitionId, this.host);
		} catch (OMNotFoundException localOMNotFoundException) {
			throw new WebException(strings[6] + messageOf(localOMNotFoundException), localOMNotFoundException);
		} catch (OMException localOMException) {
			throw new WebException(strings[11]  + messageOf(localOMException), localOMException);
		}

		MYSQLInstance localMYSQLInstance;
		try {

			localMYSQLInstance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(new UUID(agentIdentifier));
		} catch (OMNotFoundException localOMException) {
			throw new WebException(strings[10] + messageOf(localOMException), localOMException);
		} catch (OMException localOMException) {
			throw new WebException(strings[5] + messageOf(localOMException), localOMException);
		}
		
		
		Incremental localIncremental;
		
		try {
			// The incremental lookup needs the instance's partition, so the instance must be
			// resolved before this step.
			localIncremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalId, set, localMYSQLInstance.getPartition());
		} catch (OMNotFoundException e1) {
			throw new WebException(strings[0] + messageOf(e1), e1);
		} catch (OMException e1) {
			throw new WebException(strings[5] + messageOf(e1), e1);
		}
		
		MYSQLIncremental mysqlIncremental;

		try {
			// Joins the instance and the incremental to find the MySQL-specific record, whose file
			// name picks the entry to open below.
			mysqlIncremental = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetByInstanceIncremental(localMYSQLInstance,localIncremental);
		} catch (OMNotFoundException e1) {
			throw new WebException(strings[2] + messageOf(e1), e1);
		} catch (OMException e1) {
			throw new WebException(strings[4] + messageOf(e1), e1);
		}
		
		
		 File localFile;
		 
		 try {
			 // The storage location comes from the set's own storage disk as resolved for this
			 // host.
			 localFile  = PartitionFileLayer.getStorageFile(host, set, set.getStorageDisk(),true);
		 } catch (FileLayerException e) {
			 // Unlike the other branches, this message is built from two table entries around the
			 // host's active set id instead of the cause's message.
			 throw new WebException(strings[7] + this.host.getActiveSetID() + strings[1], e);
		 }
		 
		FileInputStream stream = null;
		Document localDocument = null;
		try {
			// The entry name is the incremental's file name followed by a fixed suffix from the
			// table.
			stream = HeaderFileLayer.openStream(localFile, mysqlIncremental.getFileName() + strings[9]);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keep external entities and DTDs out of the parsed report.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder builder = factory.newDocumentBuilder();

			localDocument = builder.parse(stream);

			// Merges adjacent text nodes and drops empty ones, so callers see one text node per
			// run of text.
			localDocument.getDocumentElement().normalize();

		} catch (Exception e1) {
			

		      // Every exception from opening, configuring or parsing is wrapped here, so callers
		      // only have to handle WebException.
		      throw new WebException(strings[3] + messageOf(e1), e1);
		} finally {
			try {
				// Closing in finally releases the stream on both success and failure; anything
				// thrown by close is only logged, so it never replaces the returned document or
				// the exception already in flight.
				stream.close();
			} catch (Throwable e) {
				
				logger.error(strings[8]);
			}
			
		}
		
		return localDocument;
	}

	
	
	/**
	 * A cause with no message yields an empty string, so the WebException text is then just the
	 * table prefix rather than the word null.
	 */
	private String messageOf(Throwable e) {
		String str = e.getMessage();
		if (str == null) {
			str = "";
		}
		return str;
	}

	/**
	 * Runs an identity transform over the whole document into an in-memory writer; one output
	 * property taken from the table is set first.
	 */
	public static String documentToString(Document paramDocument) throws TransformerException {

		DOMSource source = new DOMSource(paramDocument);

		StringWriter writer = new StringWriter();

		StreamResult localStreamResult = new StreamResult(writer);

		TransformerFactory factory = TransformerFactory.newInstance();

		Transformer localTransformer = factory.newTransformer();

		localTransformer.setOutputProperty(strings[12],strings[13]);

		localTransformer.transform(source, localStreamResult);

		return writer.toString();
	}

	

	/**
	 * Holds 14 entries, all written by the static block before any method can read them.
	 */
	private static final String[] strings;

	// Decodes the string table at class load.
	static {
		// Filled one slot per pass of the decode loop, 14 passes in total.
		String[] table = new String[14];
		String[] target = table;
		int slot = 0;
		String encoded = "";
		// Starting at -1 sends the first pass to the default branch, which writes slot 0.
		int nextStep = -1;
		decode: while (true) {
			int step = nextStep;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			// Characters are transformed one per round, switching between decoding and the length
			// check, until pos reaches the string's length.
			if (length == 1) {
				ready = 0;
			} else {
				ready = 1;
			}
			while (true) {
				if (ready == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						// The key cycles through five fixed values by position, so pos 7 gives 7 %
						// 5 = 2 and uses the third value; the result replaces the character in the
						// buffer.
						switch (pos % 5) {
							case 0:
								key = 68;
								break;
							case 1:
								key = 25;
								break;
							case 2:
								key = 38;
								break;
							case 3:
								key = 51;
								break;
							default:
								key = 95;
								break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if ((limit = limit) != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					ready = 1;
					continue;
				}
				if ((limit = limit) <= pos) {
					// Interning makes equal decoded values share a single String instance.
					String value = new String(buffer).intern();
					int at = limit;
					// Each step k stores into its slot and moves on to slot k + 2, so default
					// writes slot 0, step 0 writes slot 1 and step 12 writes slot 13.
					switch (step) {
						case 0:
							target[slot] = value;
							target = table;
							slot = 2;
							encoded = "";
							nextStep = 1;
							continue decode;
						case 1:
							target[slot] = value;
							target = table;
							slot = 3;
							encoded = "";
							nextStep = 2;
							continue decode;
						case 2:
							target[slot] = value;
							target = table;
							slot = 4;
							encoded = "";
							nextStep = 3;
							continue decode;
						case 3:
							target[slot] = value;
							target = table;
							slot = 5;
							encoded = "";
							nextStep = 4;
							continue decode;
						case 4:
							target[slot] = value;
							target = table;
							slot = 6;
							encoded = "";
							nextStep = 5;
							continue decode;
						case 5:
							target[slot] = value;
							target = table;
							slot = 7;
							encoded = "";
							nextStep = 6;
							continue decode;
						case 6:
							target[slot] = value;
							target = table;
							slot = 8;
							encoded = "";
							nextStep = 7;
							continue decode;
						case 7:
							target[slot] = value;
							target = table;
							slot = 9;
							encoded = "";
							nextStep = 8;
							continue decode;
						case 8:
							target[slot] = value;
							target = table;
							slot = 10;
							encoded = "";
							nextStep = 9;
							continue decode;
						case 9:
							target[slot] = value;
							target = table;
							slot = 11;
							encoded = "";
							nextStep = 10;
							continue decode;
						case 10:
							target[slot] = value;
							target = table;
							slot = 12;
							encoded = "";
							nextStep = 11;
							continue decode;
						case 11:
							target[slot] = value;
							target = table;
							slot = 13;
							encoded = "";
							nextStep = 12;
							continue decode;
						case 12:
							target[slot] = value;
							// The table is published only after its last slot is written, which
							// also ends the outer loop.
							strings = table;
							break decode;
						default:
							target[slot] = value;
							target = table;
							slot = 1;
							encoded = "";
							nextStep = 0;
							continue decode;
					}
				}
				ready = 0;
			}
		}
	}
}
